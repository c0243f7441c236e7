<?xml version="1.0" encoding="UTF-8"?>
<!-- Scan query tree (ICEScan2ISR) to ISR: the root becomes ISR, the rest is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/Scan">
    <ISR><xsl:apply-templates/></ISR>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
