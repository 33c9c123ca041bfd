<?xml version="1.0" encoding="UTF-8"?>
<!-- Turns the Analyzer's report.xml into report.html -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>

  <xsl:template match="/report">
    <html>
      <head>
        <title>Log analysis</title>
        <link rel="stylesheet" type="text/css" href="report.css"/>
      </head>
      <body>
        <h1>Log analysis</h1>
        <xsl:apply-templates select="group"/>
      </body>
    </html>
  </xsl:template>

  <!-- A group: its data as key and value, its groups as rows of a table -->
  <xsl:template match="group">
    <h2><xsl:value-of select="@title"/></h2>
    <xsl:if test="data">
      <table>
        <xsl:for-each select="data">
          <tr><th><xsl:value-of select="@key"/></th><td><xsl:value-of select="."/></td></tr>
        </xsl:for-each>
      </table>
    </xsl:if>
    <xsl:if test="group">
      <table>
        <tr>
          <th/>
          <xsl:for-each select="group[1]/data"><th><xsl:value-of select="@key"/></th></xsl:for-each>
        </tr>
        <xsl:for-each select="group">
          <tr>
            <td><xsl:value-of select="@title"/></td>
            <xsl:for-each select="data"><td><xsl:value-of select="."/></td></xsl:for-each>
          </tr>
        </xsl:for-each>
      </table>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
