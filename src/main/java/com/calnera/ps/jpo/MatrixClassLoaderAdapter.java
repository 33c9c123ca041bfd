/*
 * Rewrites MatrixClassLoader while ClassReader streams it through: visitMethod gives the two
 * targeted methods new names, and visitEnd then appends fresh static methods under the original
 * names and descriptors, so calls by those names resolve to the wrappers. Each wrapper builds a
 * DumpableJPO from its arguments, passes it to preService of the ExtensiveRequestDumper named
 * "com.calnera.ps.jpo", calls the renamed method with the same arguments, and runs a JSR
 * subroutine that calls postService on both normal return and thrown exceptions before returning
 * the result or rethrowing.
 */
package com.calnera.ps.jpo;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Renames invokeObject/newInstance to *Internal and adds wrappers
 * that report each call to the ExtensiveRequestDumper.
 */
public class MatrixClassLoaderAdapter extends ClassAdapter
	implements Opcodes
{
	/**
	 * Kept so the added methods go straight to the writer and skip this class's visitMethod, which
	 * would otherwise rename the new invokeObject and newInstance too.
	 */
	protected ClassWriter cw;

	public static void log(String s)
	{
		System.out.println(s);
	}

	public MatrixClassLoaderAdapter(ClassWriter cw)
	{
		super(cw);
		this.cw = cw;
	}

	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions)
	{
		// Both name and descriptor must match, so other overloads keep their names; every method
		// body still flows through unchanged.
		if ("invokeObject".equals(name)
		  && "(Ljava/lang/Object;Ljava/lang/String;Lmatrix/db/Context;Ljava/lang/Object;)Ljava/lang/Object;".equals(desc))
		{
			log("Renaming method " + name);
			return super.visitMethod(access, "invokeObjectInternal", desc, signature, exceptions);
		}
		else if ("newInstance".equals(name)
		  && "(Ljava/lang/String;Lmatrix/db/Context;Ljava/lang/Object;I)Ljava/lang/Object;".equals(desc))
		{
			log("Renaming method " + name);
			return super.visitMethod(access, "newInstanceInternal", desc, signature, exceptions);
		}
		else
		{
			return super.visitMethod(access, name, desc, signature, exceptions);
		}
	}
	public void visitEnd()
	{
		// Added before super.visitEnd because ASM's visit order requires members to come before
		// the class is ended.
		addInvokeMethod();
		addInstanceMethod();
		super.visitEnd();
	}

	protected void addInvokeMethod()
	{
		log("Adding request dumping invokeObject method");
		// Only ACC_STATIC is set, so the wrapper has package access; locals are 0 instance, 1
		// methodName, 2 context, 3 params, 4 dumpable, 5 dumper, 6 result, 7 subroutine return
		// address, 8 caught throwable.
		MethodVisitor mv = cw.visitMethod(ACC_STATIC, "invokeObject", "(Ljava/lang/Object;Ljava/lang/String;Lmatrix/db/Context;Ljava/lang/Object;)Ljava/lang/Object;", null, new String[] { "java/lang/Throwable" });
		mv.visitCode();
		Label l0 = new Label();
		Label l1 = new Label();
		// Both ranges use the catch-all handler at l1: the first covers the original call, the
		// second covers the normal-path JSR so an exception from postService there also reaches
		// the handler.
		mv.visitTryCatchBlock(l0, l1, l1, null);
		Label l2 = new Label();
		Label l3 = new Label();
		mv.visitTryCatchBlock(l2, l3, l1, null);
		Label l4 = new Label();
		mv.visitLabel(l4);
		mv.visitLineNumber(159, l4);
		// Constructor arguments are pushed in descriptor order: context, the runtime class name of
		// instance, methodName, params.
		mv.visitTypeInsn(NEW, "com/calnera/ps/jpo/DumpableJPO");
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
		mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getName", "()Ljava/lang/String;");
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 3);
		mv.visitMethodInsn(INVOKESPECIAL, "com/calnera/ps/jpo/DumpableJPO", "<init>", "(Lmatrix/db/Context;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
		mv.visitVarInsn(ASTORE, 4);
		Label l5 = new Label();
		mv.visitLabel(l5);
		mv.visitLineNumber(160, l5);
		mv.visitLdcInsn("com.calnera.ps.jpo");
		mv.visitMethodInsn(INVOKESTATIC, "com/calnera/ps/tomcat/ExtensiveRequestDumper", "getInstance", "(Ljava/lang/String;)Lcom/calnera/ps/tomcat/ExtensiveRequestDumper;");
		mv.visitVarInsn(ASTORE, 5);
		Label l6 = new Label();
		mv.visitLabel(l6);
		mv.visitLineNumber(161, l6);
		mv.visitVarInsn(ALOAD, 5);
		mv.visitVarInsn(ALOAD, 4);
		mv.visitMethodInsn(INVOKEVIRTUAL, "com/calnera/ps/tomcat/ExtensiveRequestDumper", "preService", "(Lcom/calnera/ps/tomcat/Dumpable;)I");
		// The int returned by preService is not used.
		mv.visitInsn(POP);
		mv.visitLabel(l0);
		mv.visitLineNumber(164, l0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitVarInsn(ALOAD, 3);
		// The renamed original gets the four arguments unchanged and its result is parked in slot
		// 6 until the subroutine has run.
		mv.visitMethodInsn(INVOKESTATIC, "matrix/db/MatrixClassLoader", "invokeObjectInternal", "(Ljava/lang/Object;Ljava/lang/String;Lmatrix/db/Context;Ljava/lang/Object;)Ljava/lang/Object;");
		mv.visitVarInsn(ASTORE, 6);
		Label l7 = new Label();
		mv.visitLabel(l7);
		// Jumps over the handler and subroutine to the normal exit.
		mv.visitJumpInsn(GOTO, l2);
		mv.visitLabel(l1);
		mv.visitLineNumber(165, l1);
		// Handler: keep the throwable in slot 8, run the subroutine, then rethrow it.
		mv.visitVarInsn(ASTORE, 8);
		Label l8 = new Label();
		mv.visitJumpInsn(JSR, l8);
		Label l9 = new Label();
		mv.visitLabel(l9);
		mv.visitLineNumber(167, l9);
		mv.visitVarInsn(ALOAD, 8);
		mv.visitInsn(ATHROW);
		mv.visitLabel(l8);
		mv.visitLineNumber(165, l8);
		// Subroutine: store the return address in slot 7, report the end of the call, return to
		// where it was called from.
		mv.visitVarInsn(ASTORE, 7);
		Label l10 = new Label();
		mv.visitLabel(l10);
		mv.visitLineNumber(166, l10);
		mv.visitVarInsn(ALOAD, 5);
		mv.visitVarInsn(ALOAD, 4);
		mv.visitMethodInsn(INVOKEVIRTUAL, "com/calnera/ps/tomcat/ExtensiveRequestDumper", "postService", "(Lcom/calnera/ps/tomcat/Dumpable;)I");
		mv.visitInsn(POP);
		Label l11 = new Label();
		mv.visitLabel(l11);
		mv.visitLineNumber(167, l11);
		mv.visitVarInsn(RET, 7);
		mv.visitLabel(l2);
		// The normal exit runs the same subroutine before returning the stored result.
		mv.visitJumpInsn(JSR, l8);
		mv.visitLabel(l3);
		mv.visitLineNumber(168, l3);
		mv.visitVarInsn(ALOAD, 6);
		mv.visitInsn(ARETURN);
		Label l12 = new Label();
		mv.visitLabel(l12);
		// Debug names for the locals; "obj" is declared twice because slot 6 is live only outside
		// the handler.
		mv.visitLocalVariable("instance", "Ljava/lang/Object;", null, l4, l12, 0);
		mv.visitLocalVariable("methodName", "Ljava/lang/String;", null, l4, l12, 1);
		mv.visitLocalVariable("context", "Lmatrix/db/Context;", null, l4, l12, 2);
		mv.visitLocalVariable("params", "Ljava/lang/Object;", null, l4, l12, 3);
		mv.visitLocalVariable("dumpable", "Lcom/calnera/ps/tomcat/Dumpable;", null, l5, l12, 4);
		mv.visitLocalVariable("requestDumper", "Lcom/calnera/ps/tomcat/ExtensiveRequestDumper;", null, l6, l12, 5);
		mv.visitLocalVariable("obj", "Ljava/lang/Object;", null, l7, l1, 6);
		mv.visitLocalVariable("obj", "Ljava/lang/Object;", null, l3, l12, 6);
		// Max stack 6 is reached while building DumpableJPO: new, dup, context, class name,
		// methodName, params; slots 0 to 8 make 9 locals.
		mv.visitMaxs(6, 9);
		mv.visitEnd();
	}

	public void addInstanceMethod()
	{
		log("Adding request dumping newInstance method");
		// Same shape as the invokeObject wrapper, but slot 6 holds the return address, 7 the
		// throwable and 8 the result, and slot 3 is an int loaded with ILOAD.
		MethodVisitor mv = cw.visitMethod(ACC_STATIC, "newInstance", "(Ljava/lang/String;Lmatrix/db/Context;Ljava/lang/Object;I)Ljava/lang/Object;", null, new String[] { "java/lang/Throwable" });
		mv.visitCode();
		Label l0 = new Label();
		Label l1 = new Label();
		Label l2 = new Label();
		// One catch-all range covers the original call and the normal-path JSR, with its handler
		// at l2.
		mv.visitTryCatchBlock(l0, l1, l2, null);
		Label l3 = new Label();
		mv.visitLabel(l3);
		mv.visitLineNumber(104, l3);
		mv.visitTypeInsn(NEW, "com/calnera/ps/jpo/DumpableJPO");
		mv.visitInsn(DUP);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 0);
		// The method name is recorded as "<init>", so getName yields the trimmed class name
		// followed by ".<init>".
		mv.visitLdcInsn("<init>");
		mv.visitVarInsn(ALOAD, 2);
		mv.visitMethodInsn(INVOKESPECIAL, "com/calnera/ps/jpo/DumpableJPO", "<init>", "(Lmatrix/db/Context;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
		mv.visitVarInsn(ASTORE, 4);
		Label l4 = new Label();
		mv.visitLabel(l4);
		mv.visitLineNumber(105, l4);
		mv.visitLdcInsn("com.calnera.ps.jpo");
		mv.visitMethodInsn(INVOKESTATIC, "com/calnera/ps/tomcat/ExtensiveRequestDumper", "getInstance", "(Ljava/lang/String;)Lcom/calnera/ps/tomcat/ExtensiveRequestDumper;");
		mv.visitVarInsn(ASTORE, 5);
		Label l5 = new Label();
		mv.visitLabel(l5);
		mv.visitLineNumber(106, l5);
		mv.visitVarInsn(ALOAD, 5);
		mv.visitVarInsn(ALOAD, 4);
		mv.visitMethodInsn(INVOKEVIRTUAL, "com/calnera/ps/tomcat/ExtensiveRequestDumper", "preService", "(Lcom/calnera/ps/tomcat/Dumpable;)I");
		mv.visitInsn(POP);
		mv.visitLabel(l0);
		mv.visitLineNumber(108, l0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 1);
		mv.visitVarInsn(ALOAD, 2);
		mv.visitVarInsn(ILOAD, 3);
		mv.visitMethodInsn(INVOKESTATIC, "matrix/db/MatrixClassLoader", "newInstanceInternal", "(Ljava/lang/String;Lmatrix/db/Context;Ljava/lang/Object;I)Ljava/lang/Object;");
		// The result waits in slot 8 while the subroutine calls postService, then is returned.
		mv.visitVarInsn(ASTORE, 8);
		Label l6 = new Label();
		mv.visitJumpInsn(JSR, l6);
		mv.visitLabel(l1);
		mv.visitVarInsn(ALOAD, 8);
		mv.visitInsn(ARETURN);
		mv.visitLabel(l2);
		mv.visitLineNumber(109, l2);
		// Handler keeps the throwable in slot 7, runs the subroutine, and rethrows.
		mv.visitVarInsn(ASTORE, 7);
		mv.visitJumpInsn(JSR, l6);
		Label l7 = new Label();
		mv.visitLabel(l7);
		mv.visitLineNumber(111, l7);
		mv.visitVarInsn(ALOAD, 7);
		mv.visitInsn(ATHROW);
		mv.visitLabel(l6);
		mv.visitLineNumber(109, l6);
		// Subroutine entry stores its return address in slot 6.
		mv.visitVarInsn(ASTORE, 6);
		Label l8 = new Label();
		mv.visitLabel(l8);
		mv.visitLineNumber(110, l8);
		mv.visitVarInsn(ALOAD, 5);
		mv.visitVarInsn(ALOAD, 4);
		mv.visitMethodInsn(INVOKEVIRTUAL, "com/calnera/ps/tomcat/ExtensiveRequestDumper", "postService", "(Lcom/calnera/ps/tomcat/Dumpable;)I");
		mv.visitInsn(POP);
		Label l9 = new Label();
		mv.visitLabel(l9);
		mv.visitLineNumber(111, l9);
		mv.visitVarInsn(RET, 6);
		Label l10 = new Label();
		mv.visitLabel(l10);
		mv.visitLocalVariable("className", "Ljava/lang/String;", null, l3, l10, 0);
		mv.visitLocalVariable("context", "Lmatrix/db/Context;", null, l3, l10, 1);
		mv.visitLocalVariable("params", "Ljava/lang/Object;", null, l3, l10, 2);
		mv.visitLocalVariable("partition", "I", null, l3, l10, 3);
		mv.visitLocalVariable("dumpable", "Lcom/calnera/ps/tomcat/Dumpable;", null, l4, l10, 4);
		mv.visitLocalVariable("requestDumper", "Lcom/calnera/ps/tomcat/ExtensiveRequestDumper;", null, l5, l10, 5);
		// Stack peaks at 6 while pushing new, dup, context, className, "<init>", params.
		mv.visitMaxs(6, 9);
		mv.visitEnd();
	}
}
