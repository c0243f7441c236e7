<?xml version="1.0" encoding="UTF-8"?>
<!-- Login page of the services (sent with "403 Forbidden"): the SERVICE document of WebModuleServices. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><title>Login: <xsl:value-of select="/SERVICE/SERVICE_NAME"/></title></head>
    <body>
      <h1><xsl:value-of select="/SERVICE/SERVICE_NAME"/></h1>
      <p><xsl:value-of select="/SERVICE/MESSAGE"/></p>
      <form method="post" action="{/SERVICE/FOLLOW_URL}">
        <xsl:if test="/SERVICE/POST_PARAMETERS">
          <input type="hidden" name="POST_PARAMETERS" value="{/SERVICE/POST_PARAMETERS}"/>
        </xsl:if>
        <p>User name: <input type="text" name="userName"/></p>
        <p>Password: <input type="password" name="userPassword"/></p>
        <p><input type="submit" value="Login"/></p>
      </form>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
