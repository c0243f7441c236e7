<?xml version="1.0" encoding="UTF-8"?>
<!-- Licence page, answered by /admin/ajax?action=getAboutLicenseInformationContent: the ADMIN document of the administrator page with SERIAL_PROPERTIES (SERIAL_NUMBER, LIFE_SPAN, CURRENT_DATE, REGISTERED_IP, UNREGISTERED_IP, LIMIT by @name, LICENSE_TYPE, VERSION, and PROPERTIES_EXPIRY_WARNING or LICENSE_KEY_IS_INVALID and LICENSE_KEY_IS_INVALID_SHORT), each element shown with its name. The form sends a new License Key File (action "updateSerialPropertiesFile"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Licence</h2>
    <dl><xsl:apply-templates select="/ADMIN/SERIAL_PROPERTIES"/></dl>
    <form method="post" action="/admin/ajax" enctype="multipart/form-data"><input type="hidden" name="action" value="updateSerialPropertiesFile"/>
      <p>License Key File: <input type="file" name="newSerialPropertiesFile"/> <input type="submit" value="Install"/></p>
    </form>
  </xsl:template>
  <xsl:template match="*">
    <dt><xsl:value-of select="name()"/><xsl:for-each select="@*"><xsl:value-of select="concat(' ', name(), '=', .)"/></xsl:for-each></dt>
    <dd><xsl:value-of select="text()"/><xsl:if test="*"><dl><xsl:apply-templates select="*"/></dl></xsl:if></dd>
  </xsl:template>
</xsl:stylesheet>
