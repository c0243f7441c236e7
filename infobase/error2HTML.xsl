<?xml version="1.0" encoding="UTF-8"?>
<!-- Error format: the ERROR texts of the response header as an HTML list. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="html" omit-xml-declaration="yes" encoding="UTF-8"/>
    <xsl:template match="/">
        <ul class="errors">
            <xsl:for-each select="/MUSE-INFOBASE-RESPONSE/HEADER/ERRORS/ERROR">
                <li><xsl:value-of select="."/></li>
            </xsl:for-each>
        </ul>
    </xsl:template>
</xsl:stylesheet>
