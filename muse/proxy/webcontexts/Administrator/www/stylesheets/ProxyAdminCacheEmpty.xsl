<?xml version="1.0" encoding="UTF-8"?>
<!-- Cache emptied page (CACHE-CLEAN/message), sent without header and footer: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html><head><title>Cache</title></head><body><h1><xsl:value-of select="/ADMIN/CACHE-CLEAN/message"/></h1><p><a href="/admin/cache/stats">cache status</a></p></body></html>
  </xsl:template>
</xsl:stylesheet>
