<?xml version="1.0" encoding="UTF-8"?>
<!-- SAML authentication page (SERVLET_ENGINE_ENABLED when the servlet engine is on): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>SAML authentication</h2>
    <p>Servlet engine (SERVLET_ENGINE_ENABLED): <xsl:value-of select="boolean(/ADMIN/SERVLET_ENGINE_ENABLED)"/></p>
  </xsl:template>
</xsl:stylesheet>
