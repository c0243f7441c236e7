<?xml version="1.0" encoding="UTF-8"?>
<!-- Encrypt password page (no data): the form asks /admin/ajax, which answers ENCRYPTED_PASSWORD or ERROR: the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Encrypt password</h2>
    <form method="post" action="/admin/ajax"><input type="hidden" name="action" value="encryptPassword"/>
      <p>Password: <input type="text" name="password"/></p>
      <p>Algorithm (MD5, SHA-1, DES, DESede): <input type="text" name="algorithm"/></p>
      <p>Encoding (Base64 or Hex): <input type="text" name="encoding"/></p>
      <p><input type="submit" value="Send"/></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
