<?xml version="1.0" encoding="UTF-8"?>
<!-- Shutdown page (SHUTDOWN/message): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <html><head><title>Shut down</title></head><body><h1><xsl:value-of select="/ADMIN/SHUTDOWN/message"/></h1></body></html>
  </xsl:template>
</xsl:stylesheet>
