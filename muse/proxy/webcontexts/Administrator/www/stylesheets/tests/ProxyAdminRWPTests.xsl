<?xml version="1.0" encoding="UTF-8"?>
<!-- Rewriting proxy test page (/admin/tests/RewritingProxyTests): the ADMIN document of the administrator page with CONNECTION_FAILED (URL fetched through this proxy, TARGET) when the test page could not be fetched, or REWRITING_HOST (and VERSION, REWRITING_PROXY_VERSION) when it was; the fetched page's marked section is put before this page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Rewriting proxy tests</h2>
    <xsl:for-each select="/ADMIN/CONNECTION_FAILED">
      <p class="error">The test page could not be fetched.</p>
      <p>URL: <xsl:value-of select="URL"/></p>
      <p>Target: <xsl:value-of select="TARGET"/></p>
    </xsl:for-each>
    <xsl:if test="/ADMIN/REWRITING_HOST">
      <p>Rewriting host: <xsl:value-of select="/ADMIN/REWRITING_HOST"/></p>
      <p>Version: <xsl:value-of select="/ADMIN/VERSION"/></p>
      <xsl:if test="/ADMIN/REWRITING_PROXY_VERSION"><p>Rewriting proxy version: <xsl:value-of select="/ADMIN/REWRITING_PROXY_VERSION"/></p></xsl:if>
    </xsl:if>
  </xsl:template>
</xsl:stylesheet>
