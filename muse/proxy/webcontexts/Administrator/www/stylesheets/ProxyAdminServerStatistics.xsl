<?xml version="1.0" encoding="UTF-8"?>
<!-- Server statistics page (statistics mappings: ICE-CONFIG/STATISTICS_MAPPING, MESSAGE, ERROR): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Server statistics</h2>
    <xsl:for-each select="/ADMIN/MESSAGE | /ADMIN/ERROR"><p><xsl:value-of select="."/></p></xsl:for-each>
    <p>Mappings: <xsl:value-of select="/ADMIN/ICE-CONFIG/TOTAL_NUMBER"/> (<a href="/admin/statistics/server/edit">add</a>)</p>
    <ol>
      <xsl:for-each select="/ADMIN/AVAILABLE_STATISTICS_MAPPINGS_META_INFO/STATISTICS_MAPPING">
        <li><xsl:for-each select="SERVER_IPS_PATTERNS/SERVER_IPS_PATTERN"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each>
        <a href="/admin/statistics/server/edit?currentServerStatisticsMappingIndex={position() - 1}">edit</a>
        <xsl:text> </xsl:text><a href="/admin/statistics/server?action=delete&amp;currentServerStatisticsMappingIndex={position() - 1}">delete</a></li>
      </xsl:for-each>
    </ol>
  </xsl:template>
</xsl:stylesheet>
