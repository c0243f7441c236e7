<?xml version="1.0" encoding="UTF-8"?>
<!-- Evaluate regex page (no data): the form asks /admin/ajax, which answers the MATCHES or ERROR: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Evaluate regex</h2>
    <form method="post" action="/admin/ajax"><input type="hidden" name="action" value="evaluateRegex"/><input type="hidden" name="rewritingPatterns" value="*"/><input type="hidden" name="useRF" value="false"/><input type="hidden" name="url" value=""/><input type="hidden" name="rewriteByHost" value="false"/>
      <p>Input: <input type="text" name="input"/></p>
      <p>Find: <input type="text" name="FIND"/></p>
      <p>Replace: <input type="text" name="REPLACE"/></p>
      <p><input type="submit" value="Send"/></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
