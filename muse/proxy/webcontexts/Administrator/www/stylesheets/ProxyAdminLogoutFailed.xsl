<?xml version="1.0" encoding="UTF-8"?>
<!-- Logout failed page: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html><head><title>Logout failed</title></head><body><h1>Logout failed</h1><p><a href="/admin/">Back</a></p></body></html>
  </xsl:template>
</xsl:stylesheet>
