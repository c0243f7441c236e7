<?xml version="1.0" encoding="UTF-8"?>
<!-- Decrypt password page (no data): the form asks /admin/ajax, which answers the password or ERROR: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Decrypt password</h2>
    <form method="post" action="/admin/ajax"><input type="hidden" name="action" value="decryptPassword"/>
      <p>Encrypted password: <input type="text" name="password"/></p>
      <p>Algorithm (DES, DESede): <input type="text" name="algorithm"/></p>
      <p>Encoding (Base64 or Hex): <input type="text" name="encoding"/></p>
      <p><input type="submit" value="Send"/></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
