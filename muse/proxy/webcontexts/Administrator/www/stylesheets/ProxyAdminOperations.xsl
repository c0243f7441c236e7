<?xml version="1.0" encoding="UTF-8"?>
<!-- Operations page (no data: the operations are actions of /admin/ajax): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Operations</h2>
    <ul>
      <li><a href="/admin/ajax?action=refreshApplications">refresh the applications</a></li>
      <li><a href="/admin/ajax?action=refreshConfig">refresh the configuration</a></li>
      <li><a href="/admin/ajax?action=proxyPACCacheClean">clean the proxy PAC cache</a></li>
    </ul>
  </xsl:template>
</xsl:stylesheet>
