<?xml version="1.0" encoding="UTF-8"?>
<!-- Schematron implementation: turns a schema of sch:rule/sch:assert into a validation stylesheet
     that prints one line per failed assert, "ERROR: message" (or "WARNING: message" for an
     assert with role="warning"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:axsl="http://www.w3.org/1999/XSL/TransformAlias"
    xmlns:sch="http://purl.oclc.org/dsdl/schematron">
  <xsl:namespace-alias stylesheet-prefix="axsl" result-prefix="xsl"/>
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/">
    <axsl:stylesheet version="1.0">
      <axsl:output method="text"/>
      <axsl:template match="/">
        <xsl:for-each select="//sch:rule">
          <axsl:for-each select="{@context}">
            <xsl:for-each select="sch:assert">
              <axsl:if test="not({@test})">
                <axsl:text>
                  <xsl:choose>
                    <xsl:when test="@role = 'warning'">WARNING: </xsl:when>
                    <xsl:otherwise>ERROR: </xsl:otherwise>
                  </xsl:choose>
                  <xsl:value-of select="normalize-space(.)"/>
                  <xsl:text>&#10;</xsl:text>
                </axsl:text>
              </axsl:if>
            </xsl:for-each>
          </axsl:for-each>
        </xsl:for-each>
      </axsl:template>
    </axsl:stylesheet>
  </xsl:template>
</xsl:stylesheet>
