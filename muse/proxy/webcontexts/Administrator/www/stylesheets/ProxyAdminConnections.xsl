<?xml version="1.0" encoding="UTF-8"?>
<!-- Connections page (CONNECTIONS/CONNECTION): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Connections</h2>
    <p>Connections: <xsl:value-of select="/ADMIN/CONNECTIONS/CONNECTIONS_NUM"/></p>
    <table border="1">
      <tr><th>Id</th><th>Type</th><th>Source</th><th>Requested URL</th><th>Status</th><th>Last accessed</th><th></th></tr>
      <xsl:for-each select="/ADMIN/CONNECTIONS/CONNECTION">
        <tr><td><xsl:value-of select="id"/></td><td><xsl:value-of select="type"/></td><td><xsl:value-of select="source"/></td>
        <td><xsl:value-of select="requestedUrl"/></td><td><xsl:value-of select="status"/></td><td><xsl:value-of select="lastAccessedTime"/></td>
        <td><a href="/admin/connections?deleteConnection={id}">close</a></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
