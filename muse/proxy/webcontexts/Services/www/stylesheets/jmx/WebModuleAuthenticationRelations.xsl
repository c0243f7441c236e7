<?xml version="1.0" encoding="UTF-8"?>
<!-- WebContext.getWebModuleAuthenticationRelations of its web context over JMX: the authentication relations document as text, one "NAME: value" line per element. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="*">
    <xsl:value-of select="concat(name(), ': ', normalize-space(text()))"/>
    <xsl:for-each select="@*"><xsl:value-of select="concat(' ', name(), '=', .)"/></xsl:for-each>
    <xsl:text>&#10;</xsl:text>
    <xsl:apply-templates select="*"/>
  </xsl:template>
</xsl:stylesheet>
