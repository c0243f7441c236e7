<?xml version="1.0" encoding="UTF-8"?>
<!-- Rewrite URL page (REWRITING_PATTERNS, a new AUTHENTICATION_TOKEN); action "rewriteUrl" answers the rewritten URL or the error as text: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Rewrite URL</h2>
    <p>Authentication token: <xsl:value-of select="/ADMIN/AUTHENTICATION_TOKEN"/></p>
    <form method="post" action="/admin/RewriteURL"><input type="hidden" name="action" value="rewriteUrl"/><input type="hidden" name="navigationManagerMode" value="{/ADMIN/REWRITING_PATTERNS}"/>
      <p>URL: <input type="text" name="url"/></p>
      <p><input type="submit" value="Send"/></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
