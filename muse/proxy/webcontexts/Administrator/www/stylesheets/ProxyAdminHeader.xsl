<?xml version="1.0" encoding="UTF-8"?>
<!-- Header of the pages built with a header and a footer: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <p>Proxy <xsl:value-of select="/ADMIN/VERSION"/>: <a href="/admin/">start</a> | <a href="/admin/sessions">sessions</a> | <a href="/admin/Configuration">configuration</a> | <a href="/admin/connections">connections</a> | <a href="/admin/statistics/server">statistics</a> | <a href="/admin/logfiles">logs</a> | <a href="/admin/shutdown">shut down</a></p>
  </xsl:template>
</xsl:stylesheet>
