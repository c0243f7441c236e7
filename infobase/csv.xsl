<?xml version="1.0" encoding="UTF-8"?>
<!-- CSV record format (use with responseTemplate=response.csv): one line per record, its child element values in quotes, separated by commas.
     A record is the first element, from a RESULT down, with a child element holding only text: the RESULT itself, or in a view's answer each element of its list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text" encoding="UTF-8"/>
    <xsl:template match="/">
        <xsl:for-each select="//RESULT/descendant-or-self::*[*[not(*)]][not(ancestor::*[*[not(*)]][ancestor-or-self::RESULT])]">
            <xsl:for-each select="*">
                <xsl:text>"</xsl:text>
                <xsl:call-template name="quote"><xsl:with-param name="text" select="normalize-space(.)"/></xsl:call-template>
                <xsl:text>"</xsl:text>
                <xsl:if test="position() != last()"><xsl:text>,</xsl:text></xsl:if>
            </xsl:for-each>
            <xsl:text>&#13;&#10;</xsl:text>
        </xsl:for-each>
    </xsl:template>
    <!-- doubles the quotes inside a value -->
    <xsl:template name="quote">
        <xsl:param name="text"/>
        <xsl:choose>
            <xsl:when test="contains($text, '&quot;')">
                <xsl:value-of select="substring-before($text, '&quot;')"/>
                <xsl:text>""</xsl:text>
                <xsl:call-template name="quote"><xsl:with-param name="text" select="substring-after($text, '&quot;')"/></xsl:call-template>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="$text"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>
</xsl:stylesheet>
