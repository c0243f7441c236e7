<?xml version="1.0" encoding="UTF-8"?>
<!-- Licence agreement page, answered by /admin/ajax?action=getAboutLicenseAgreementContent: the ADMIN document of the administrator page with FILE (proxy/License.txt, its name in @name, its lines ended by <br/>, empty when the file cannot be read, @errorMessage when given). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Licence agreement</h2>
    <p>File: <xsl:value-of select="/ADMIN/FILE/@name"/></p>
    <xsl:if test="string(/ADMIN/FILE/@errorMessage)"><p class="error"><xsl:value-of select="/ADMIN/FILE/@errorMessage"/></p></xsl:if>
    <xsl:if test="not(string(/ADMIN/FILE))"><p>The file is empty or cannot be read.</p></xsl:if>
    <div><xsl:value-of select="/ADMIN/FILE" disable-output-escaping="yes"/></div>
  </xsl:template>
</xsl:stylesheet>
