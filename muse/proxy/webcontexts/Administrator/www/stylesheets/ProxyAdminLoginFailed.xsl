<?xml version="1.0" encoding="UTF-8"?>
<!-- Login page after a failed login (MESSAGE): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html><head><title>Proxy administrator login</title></head>
    <body>
      <h1>Administrator login</h1>
      <p><xsl:value-of select="/ADMIN/MESSAGE"/></p>
      <form method="post" action="/admin/">
        <p>User name: <input type="text" name="userName"/></p>
        <p>Password: <input type="password" name="userPassword"/></p>
        <p><input type="submit" value="Login"/></p>
      </form>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
