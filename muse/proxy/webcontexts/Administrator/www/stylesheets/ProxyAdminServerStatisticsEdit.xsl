<?xml version="1.0" encoding="UTF-8"?>
<!-- Server statistics mapping editor (EDIT_MODE, STATISTICS_MAPPING, STATISTICS_MAPPING_ID, the
     available attributes): the ADMIN document of the administrator page. The form posts the
     mapping as XML in the "mapping" parameter with action=save. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Server statistics mapping (<xsl:value-of select="/ADMIN/EDIT_MODE"/>)</h2>
    <form method="post" action="/admin/statistics/server/edit">
      <input type="hidden" name="action" value="save"/>
      <input type="hidden" name="currentServerStatisticsMappingIndex" value="{/ADMIN/STATISTICS_MAPPING_ID}"/>
      <p>Position: <input type="text" name="newServerStatisticsMappingIndex" value="{/ADMIN/STATISTICS_MAPPING_ID}"/></p>
      <p>Mapping (XML):<br/>
      <textarea name="mapping" rows="12" cols="80"><xsl:apply-templates select="/ADMIN/STATISTICS_MAPPING" mode="text"/></textarea></p>
      <p>Attributes: <xsl:for-each select="/ADMIN/AVAILABLE_ATTRIBUTES_VALUES/ATTRIBUTE"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each></p>
      <p>Traffic attributes: <xsl:for-each select="/ADMIN/TRAFFIC_MAPPINGS_AVAILABLE_ATTRIBUTES_VALUES/ATTRIBUTE"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each>
        (connection types: <xsl:for-each select="/ADMIN/TRAFFIC_MAPPINGS_AVAILABLE_CONNECTION_TYPES/CONNECTION_TYPE"><xsl:value-of select="."/><xsl:text> </xsl:text></xsl:for-each>)</p>
      <p><input type="submit" value="Save"/></p>
    </form>
  </xsl:template>
  <!-- the mapping written out as XML text -->
  <xsl:template match="*" mode="text">
    <xsl:text>&lt;</xsl:text><xsl:value-of select="name()"/><xsl:text>&gt;</xsl:text>
    <xsl:apply-templates select="node()" mode="text"/>
    <xsl:text>&lt;/</xsl:text><xsl:value-of select="name()"/><xsl:text>&gt;</xsl:text>
  </xsl:template>
  <xsl:template match="text()" mode="text"><xsl:value-of select="normalize-space(.)"/></xsl:template>
</xsl:stylesheet>
