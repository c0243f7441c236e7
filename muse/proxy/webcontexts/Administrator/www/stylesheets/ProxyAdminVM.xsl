<?xml version="1.0" encoding="UTF-8"?>
<!-- Virtual machine page (VM/RUNTIME memory, VM/PROPERTY by @id, OPERATION_SUCCESS after action "gc"): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Virtual machine</h2>
    <xsl:if test="/ADMIN/OPERATION_SUCCESS"><p>Garbage collection done.</p></xsl:if>
    <p><a href="/admin/advanced/VM?action=gc">collect garbage</a></p>
    <table border="1">
      <xsl:for-each select="/ADMIN/VM/RUNTIME/*"><tr><td><xsl:value-of select="name()"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each>
      <xsl:for-each select="/ADMIN/VM/PROPERTY"><tr><td><xsl:value-of select="@id"/></td><td><xsl:value-of select="."/></td></tr></xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
