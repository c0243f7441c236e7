<?xml version="1.0" encoding="UTF-8"?>
<!-- Error page: the ERROR document of HttpError (ERROR, ERROR-CODE, MESSAGE). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><title><xsl:value-of select="/ERROR/ERROR-CODE"/><xsl:text> </xsl:text><xsl:value-of select="/ERROR/ERROR"/></title></head>
    <body><h1><xsl:value-of select="/ERROR/ERROR-CODE"/><xsl:text> </xsl:text><xsl:value-of select="/ERROR/ERROR"/></h1>
    <p><xsl:value-of select="/ERROR/MESSAGE"/></p></body></html>
  </xsl:template>
</xsl:stylesheet>
