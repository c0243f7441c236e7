<?xml version="1.0" encoding="UTF-8"?>
<!-- Client sessions page (SESSIONS/CLIENT_SESSIONS/CLIENT_SESSION): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Client sessions</h2>
    <p>Client sessions: <xsl:value-of select="/ADMIN/SESSIONS/CLIENT_SESSIONS/CLIENT_SESSIONS_NUMBER"/>,
       navigation sessions: <xsl:value-of select="/ADMIN/SESSIONS/CLIENT_SESSIONS/NAVIGATION_SESSIONS_NUMBER"/></p>
    <xsl:if test="/ADMIN/SESSIONS/CLIENT_SESSIONS/ERROR_MESSAGE"><p><xsl:value-of select="/ADMIN/SESSIONS/CLIENT_SESSIONS/ERROR_MESSAGE"/></p></xsl:if>
    <table border="1">
      <tr><th>Id</th><th>Address</th><th>Created</th><th>Last accessed</th><th>Expires in</th><th></th><th></th></tr>
      <xsl:for-each select="/ADMIN/SESSIONS/CLIENT_SESSIONS/CLIENT_SESSION">
        <tr><td><a href="/admin/sessions/session?clientSessionID={@id}"><xsl:value-of select="@id"/></a></td>
        <td><xsl:value-of select="@hostAddress"/></td><td><xsl:value-of select="@creationTime"/></td>
        <td><xsl:value-of select="@lastAccessedTime"/></td><td><xsl:value-of select="@expires"/></td>
        <td><a href="/admin/sessions/session/navigation?clientSessionID={@id}">navigation sessions</a></td>
        <td><a href="/admin/sessions?deleteClientSession={@id}">delete</a></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
