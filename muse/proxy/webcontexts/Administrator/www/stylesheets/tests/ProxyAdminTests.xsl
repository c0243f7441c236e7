<?xml version="1.0" encoding="UTF-8"?>
<!-- Tests page (TESTS/TEST with TITLE, LINK, DESCRIPTION): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Tests</h2>
    <ul><xsl:for-each select="/ADMIN/TESTS/TEST"><li><a href="{LINK}"><xsl:value-of select="TITLE"/></a>: <xsl:value-of select="DESCRIPTION"/></li></xsl:for-each></ul>
  </xsl:template>
</xsl:stylesheet>
