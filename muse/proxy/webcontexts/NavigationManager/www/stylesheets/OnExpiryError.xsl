<?xml version="1.0" encoding="UTF-8"?>
<!-- Error page of a rewritten link, for a navigation session id that is unknown or expired (ON_EXPIRY ERROR
     in the navigation session configuration): the ERROR document of HttpError (ERROR,
     ERROR-CODE, MESSAGE, REDIRECT-URL: the site's own URL, NAVIGATION_SESSION_ID, PROXY-URL). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><title><xsl:value-of select="/ERROR/ERROR-CODE"/><xsl:text> </xsl:text><xsl:value-of select="/ERROR/ERROR"/></title></head>
    <body><h1><xsl:value-of select="/ERROR/ERROR-CODE"/><xsl:text> </xsl:text><xsl:value-of select="/ERROR/ERROR"/></h1>
    <p><xsl:value-of select="/ERROR/MESSAGE"/></p>
    <xsl:if test="string(/ERROR/NAVIGATION_SESSION_ID)"><p>Navigation session: <xsl:value-of select="/ERROR/NAVIGATION_SESSION_ID"/></p></xsl:if>
    <xsl:if test="/ERROR/REDIRECT-URL"><p>Site: <a href="{/ERROR/REDIRECT-URL}"><xsl:value-of select="/ERROR/REDIRECT-URL"/></a></p></xsl:if>
    <p>Proxy: <xsl:value-of select="/ERROR/PROXY-URL"/></p></body></html>
  </xsl:template>
</xsl:stylesheet>
