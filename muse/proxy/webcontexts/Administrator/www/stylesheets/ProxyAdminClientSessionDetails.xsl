<?xml version="1.0" encoding="UTF-8"?>
<!-- Client session details page (CLIENT_SESSION_ID, WEB_CONTEXTS/WEB_CONTEXT): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Client session <xsl:value-of select="/ADMIN/CLIENT_SESSION_ID"/></h2>
    <xsl:for-each select="/ADMIN/ERROR_MESSAGE | /ADMIN/WEB_CONTEXTS/ERROR_MESSAGE"><p><xsl:value-of select="."/></p></xsl:for-each>
    <p><a href="/admin/sessions/session/navigation?clientSessionID={/ADMIN/CLIENT_SESSION_ID}">navigation sessions</a></p>
    <table border="1">
      <tr><th>Web context</th><th>Name</th><th>Web module</th><th>User</th><th>Expires</th><th>Last accessed</th></tr>
      <xsl:for-each select="/ADMIN/WEB_CONTEXTS/WEB_CONTEXT">
        <tr><td><xsl:value-of select="ID"/></td><td><xsl:value-of select="NAME"/></td>
        <td><xsl:value-of select=".//WEB_MODULE_IDENTIFIER"/></td><td><xsl:value-of select=".//USER_ID"/></td>
        <td><xsl:value-of select=".//EXPIRES"/></td><td><xsl:value-of select=".//LAST_ACCESSED_TIME"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
