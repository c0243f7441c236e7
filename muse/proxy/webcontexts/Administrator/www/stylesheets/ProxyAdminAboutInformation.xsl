<?xml version="1.0" encoding="UTF-8"?>
<!-- About page, answered by /admin/ajax?action=getAboutInformationContent (VERSION, REWRITING_PROXY_VERSION when the rewriting engine is there, MUSE_HOME, LIMITS): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>About</h2>
    <p>Version: <xsl:value-of select="/ADMIN/VERSION"/></p>
    <xsl:if test="/ADMIN/REWRITING_PROXY_VERSION"><p>Rewriting proxy version: <xsl:value-of select="/ADMIN/REWRITING_PROXY_VERSION"/></p></xsl:if>
    <p>MUSE_HOME: <xsl:value-of select="/ADMIN/MUSE_HOME"/></p>
    <p>Type 1 links: <xsl:value-of select="/ADMIN/LIMITS/ENABLE_TYPE1_LINKS"/>, proxy applications: <xsl:value-of select="/ADMIN/LIMITS/ENABLE_PROXY_APPLICATIONS"/></p>
    <p><a href="/admin/ajax?action=getAboutLicenseInformationContent">licence</a> | <a href="/admin/ajax?action=getAboutLicenseAgreementContent">licence agreement</a></p>
  </xsl:template>
</xsl:stylesheet>
