<?xml version="1.0" encoding="UTF-8"?>
<!-- ProxyMonitor file views over JMX (hosts, passwords, statistics files...): the FILE document as text, its name then its content. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/">
    <xsl:value-of select="concat('File: ', FILE/@name, ' ', FILE/@errorMessage, '&#10;', FILE)"/>
  </xsl:template>
</xsl:stylesheet>
