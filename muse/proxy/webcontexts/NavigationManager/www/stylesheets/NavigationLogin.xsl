<?xml version="1.0" encoding="UTF-8"?>
<!-- The "403 Forbidden" page of a rewritten link whose user is not authenticated (no valid
     authentication token): the NAVIGATION_MANAGER document (MESSAGE/RESULT "Fail" after a failed
     login). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/">
    <html><head><title>403 Forbidden</title></head>
    <body><h1>403 Forbidden</h1>
    <xsl:if test="/NAVIGATION_MANAGER/MESSAGE/RESULT = 'Fail'"><p>Login failed.</p></xsl:if>
    <p>Open the source again from its application.</p></body></html>
  </xsl:template>
</xsl:stylesheet>
