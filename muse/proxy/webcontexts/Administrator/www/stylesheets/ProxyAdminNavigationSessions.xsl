<?xml version="1.0" encoding="UTF-8"?>
<!-- Navigation sessions page (SESSIONS/NAVIGATION_SESSIONS/NAVIGATION_SESSION): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Navigation sessions of <xsl:value-of select="/ADMIN/SESSIONS/CURRENT_CLIENT_SESSION"/></h2>
    <p>Navigation sessions: <xsl:value-of select="/ADMIN/SESSIONS/NAVIGATION_SESSIONS/NAVIGATION_SESSIONS_NUMBER"/></p>
    <xsl:for-each select="/ADMIN/SESSIONS//ERROR_MESSAGE"><p><xsl:value-of select="."/></p></xsl:for-each>
    <table border="1">
      <tr><th>Id</th><th>Original URL</th><th>Rewritten URL</th><th></th></tr>
      <xsl:for-each select="/ADMIN/SESSIONS/NAVIGATION_SESSIONS/NAVIGATION_SESSION">
        <tr><td><xsl:value-of select="@id"/></td><td><xsl:value-of select="ORIGINAL-URL"/></td><td><xsl:value-of select="REWRITTEN-URL"/></td>
        <td><a href="/admin/sessions/session/navigation?clientSessionID={../@clientSessionID}&amp;deleteNavigationSession={@id}">delete</a></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
