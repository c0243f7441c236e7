<?xml version="1.0" encoding="UTF-8"?>
<!-- Logout page: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html><head><title>Logged out</title></head><body><h1>Logged out</h1><p><a href="/admin/">Login again</a></p></body></html>
  </xsl:template>
</xsl:stylesheet>
