/*
 * Command-line tool that copies every entry of the jar named by the first argument into
 * eMatrixDebugRMI.jar in the working directory, content unchanged, except
 * matrix/db/MatrixClassLoader.class, which is run through MatrixClassLoaderAdapter so its
 * invokeObject and newInstance calls get reported. Entries are written in the order the input zip
 * lists them, and the tool exits early with a usage message when no argument is given.
 */
package com.calnera.ps.jpo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * Copies a jar to eMatrixDebugRMI.jar, adapting the MatrixClassLoader class on the way.
 */
public class JarModifyer
{
	public static final String MATRIXCLASSLOADER = "matrix.db.MatrixClassLoader";

	protected String jarFilename;
	protected File destFile;

	public JarModifyer(String jarFilename)
		throws IOException
	{
		this.jarFilename = jarFilename;
		destFile = new File("eMatrixDebugRMI.jar");
	}

	public static void log(String s)
	{
		System.out.println(s);
	}

	public static void main(String[] args)
		throws Exception
	{
		log("JarModifyer started");
		if (args.length == 0)
		{
			log("usage: JarModifyer path/to/my/eMatrixServletRMI.jar");
			return;
		}
		String jarfilename = args[0];
		String destfilename = "eMatrixDebugRMI.jar";
		log("Adapting classes in " + jarfilename + ", writing to " + destfilename);
		ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(destfilename));
		ZipFile zipin = new ZipFile(jarfilename);
		Enumeration i = zipin.entries();
		while (i.hasMoreElements())
		{
			ZipEntry entry = (ZipEntry)i.nextElement();
			// A fresh entry carrying only the name lets the zip stream work out size and checksum
			// itself, which the rewritten class needs since its length differs from the original.
			ZipEntry newEntry = new ZipEntry(entry.getName());
			zipout.putNextEntry(newEntry);
			InputStream entryin = zipin.getInputStream(entry);
			if ((MATRIXCLASSLOADER.replace('.', '/') + ".class").equals(entry.getName()))
			{
				log("Adapting class " + MATRIXCLASSLOADER);
		        // Flag 0 means the writer computes neither max stack nor frames; the adapter
		        // supplies visitMaxs itself, and SKIP_FRAMES drops the existing frames while
		        // reading.
		        ClassWriter cw = new ClassWriter(0);
		        MatrixClassLoaderAdapter adapter = new MatrixClassLoaderAdapter(cw);
		        ClassReader cr = new ClassReader(entryin);
		        cr.accept(adapter, ClassReader.SKIP_FRAMES);
		        // Swapping in the rewritten bytes lets the same copy step below write them.
		        entryin = new ByteArrayInputStream(cw.toByteArray());
			}
			copyStream(entryin, zipout);
			zipout.closeEntry();
		}
		zipout.flush();
		zipout.close();
		zipin.close();
		log("JarModifyer ready");
	}

	public static void copyStream(InputStream in, OutputStream out)
		throws IOException
	{
		// Copies in 1 KB chunks until read returns no more bytes, then closes only the input,
		// leaving the zip stream open for the next entry.
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0)
		{
			out.write(buf, 0, len);
		}
		in.close();
	}
}
