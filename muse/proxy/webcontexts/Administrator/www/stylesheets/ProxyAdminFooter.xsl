<?xml version="1.0" encoding="UTF-8"?>
<!-- Footer of the pages built with a header and a footer: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <form method="post" action="/admin/"><input type="hidden" name="action" value="logout"/><input type="submit" value="Logout"/></form>
  </xsl:template>
</xsl:stylesheet>
