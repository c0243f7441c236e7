<?xml version="1.0" encoding="UTF-8"?>
<!-- CSA query tree (ICECSA2ISR) to ISR: the CSA field codes become the ISR attributes they stand
     for; everything else is copied. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="TI"><TITLE><xsl:apply-templates select="@*|node()"/></TITLE></xsl:template>
  <xsl:template match="AU"><AUTHOR><xsl:apply-templates select="@*|node()"/></AUTHOR></xsl:template>
  <xsl:template match="DE"><SUBJECT><xsl:apply-templates select="@*|node()"/></SUBJECT></xsl:template>
  <xsl:template match="PY"><DATE><xsl:apply-templates select="@*|node()"/></DATE></xsl:template>
  <xsl:template match="KW"><KEYWORD><xsl:apply-templates select="@*|node()"/></KEYWORD></xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
