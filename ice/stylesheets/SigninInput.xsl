<?xml version="1.0" encoding="UTF-8"?>
<!-- Makes the ICE-MESSAGE of a Signin request: the element under ICE-INPUT names the instruction
     (SEND_TO), its content is the DATA (the arguments). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>
  <xsl:param name="sessionID"/>
  <xsl:template match="/">
    <xsl:variable name="request" select="/*/*[1]"/>
    <ICE-MESSAGE>
      <SESSION_ID><xsl:value-of select="$sessionID"/></SESSION_ID>
      <CONTROL_SCRIPT/>
      <COUNTER/>
      <ERROR>false</ERROR>
      <FLAGS><STATUS>0</STATUS></FLAGS>
      <METADATA/>
      <RECV_FROM/>
      <PRIORITY>false</PRIORITY>
      <SEND_TO><xsl:value-of select="name($request)"/></SEND_TO>
      <LABEL/>
      <DATA><xsl:copy-of select="$request/node()"/></DATA>
      <REFERENCE_ID><xsl:value-of select="/*/REFERENCE_ID"/></REFERENCE_ID>
    </ICE-MESSAGE>
  </xsl:template>
</xsl:stylesheet>
