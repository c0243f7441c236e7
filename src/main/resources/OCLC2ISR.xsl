<?xml version="1.0" encoding="UTF-8"?>
<!-- OCLC query tree (ICEOCLC2ISR) to ISR: the root becomes ISR and each TERM becomes the ISR
     attribute its Bib-1 use attribute (u) names, KEYWORD when it names none known here. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:template match="/OCLC">
    <ISR><xsl:apply-templates/></ISR>
  </xsl:template>
  <xsl:template match="TERM">
    <xsl:variable name="use" select="normalize-space(u)"/>
    <xsl:variable name="name">
      <xsl:choose>
        <xsl:when test="$use = '4'">TITLE</xsl:when>
        <xsl:when test="$use = '1003'">AUTHOR</xsl:when>
        <xsl:when test="$use = '21'">SUBJECT</xsl:when>
        <xsl:when test="$use = '30' or $use = '31'">DATE</xsl:when>
        <xsl:when test="$use = '7'">ISBN</xsl:when>
        <xsl:when test="$use = '8'">ISSN</xsl:when>
        <xsl:otherwise>KEYWORD</xsl:otherwise>
      </xsl:choose>
    </xsl:variable>
    <xsl:element name="{$name}"><xsl:value-of select="VALUE"/></xsl:element>
  </xsl:template>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
</xsl:stylesheet>
