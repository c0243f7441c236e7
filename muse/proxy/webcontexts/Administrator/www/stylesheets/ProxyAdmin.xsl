<?xml version="1.0" encoding="UTF-8"?>
<!-- Start page: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html><head><title>Proxy administrator</title></head>
    <body>
      <p>Proxy <xsl:value-of select="/ADMIN/VERSION"/>: <a href="/admin/">start</a> | <a href="/admin/shutdown">shut down</a></p>
      <h1>Administrator console</h1>
      <p>Logged in. MUSE_HOME: <xsl:value-of select="/ADMIN/MUSE_HOME"/></p>
      <form method="post" action="/admin/"><input type="hidden" name="action" value="logout"/><input type="submit" value="Logout"/></form>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
