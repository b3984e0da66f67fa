<?xml version="1.0" encoding="UTF-8"?>
<!--
  Affichage des pages de MICA (XSLT 1.0).
  Deux racines possibles: PAGE_MICA (EtudeDeCas.creationDocumentIntermediaire)
  et BIBLIOTHEQUE (EtudeDeCas.ajouterBibliotheque).
  La mise en page reprend celle de ServletMICA.entete et pied.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

<xsl:output method="html" encoding="ISO-8859-1" doctype-public="-//W3C//DTD HTML 4.01 Transitional//EN"/>

<!-- Page complète, pour l'une ou l'autre racine -->
<xsl:template match="/*">
  <html>
  <head>
  <title><xsl:apply-templates select="." mode="titre"/></title>
  <link href="MICA/interface/style.css" rel="stylesheet" type="text/css"/>
  </head>
  <body class="page">
  <div class="zone_logo">
  <img src="MICA/interface/logo.png" alt="logo"/>
  </div>
  <div class="titre_site_1"><xsl:value-of select="@titre_edc"/></div>
  <div class="titre_site_2"><xsl:value-of select="@titre_edc"/></div>
  <div class="zone_titre">
  <table cellpadding="0" cellspacing="0"><tr><td>
  <h1><xsl:apply-templates select="." mode="titre"/></h1>
  </td></tr></table>
  </div>
  <div class="zone_contenu">
  <div class="zone_texte">
  <xsl:apply-templates select="." mode="corps"/>
  </div>
  </div>
  </body>
  </html>
</xsl:template>

<xsl:template match="PAGE_MICA" mode="titre">
  <xsl:value-of select="@titre_etape"/>
  <xsl:if test="@titre_section"> - <xsl:value-of select="@titre_section"/></xsl:if>
</xsl:template>

<xsl:template match="BIBLIOTHEQUE" mode="titre">Bibliothèque</xsl:template>

<!-- Page d'une étape ou d'une section -->
<xsl:template match="PAGE_MICA" mode="corps">
  <p class="liens_pages">
  <a href="MICA?page=accueil">Accueil</a> | <a href="MICA?page=sommaire">Sommaire</a>
  <xsl:if test="@glossaire='oui'"> | <a href="MICA?page=glossaire">Glossaire</a></xsl:if>
  <xsl:if test="@bibliographie='oui'"> | <a href="MICA?page=bibliographie">Bibliographie</a></xsl:if>
  <xsl:if test="@bibliotheque='oui'"> | <a href="MICA?page=bibliotheque">Bibliothèque</a></xsl:if>
  </p>
  <xsl:if test="@progression">
    <p class="progression">Progression : <xsl:value-of select="@progression"/> %</p>
  </xsl:if>
  <xsl:apply-templates select="PLAN_EDC|PLAN_ETAPE|LIENS_SECTION"/>
  <!-- Les réponses aux exercices partent avec le bouton d'enchaînement -->
  <form action="MICA" method="post">
  <xsl:apply-templates select="CONTENU|ENCHAINEMENTS"/>
  </form>
</xsl:template>

<!-- Bibliothèque de l'étude de cas -->
<xsl:template match="BIBLIOTHEQUE" mode="corps">
  <xsl:for-each select="ELEMENT_BIBLIOTHEQUE">
    <div class="element_bibliotheque"><xsl:apply-templates/></div>
  </xsl:for-each>
</xsl:template>

<!-- Plan de l'étude de cas -->
<xsl:template match="PLAN_EDC">
  <div class="plan_edc"><ul><xsl:apply-templates/></ul></div>
</xsl:template>

<xsl:template match="PLAN_EDC//DOSSIER">
  <li><xsl:value-of select="@titre"/><ul><xsl:apply-templates/></ul></li>
</xsl:template>

<xsl:template match="PLAN_EDC//ETAPE">
  <li>
  <xsl:if test="@active='oui'"><xsl:attribute name="class">active</xsl:attribute></xsl:if>
  <xsl:choose>
    <xsl:when test="@lien='oui'"><a href="MICA?label_etape={@label}"><xsl:value-of select="@titre"/></a></xsl:when>
    <xsl:otherwise><xsl:value-of select="@titre"/></xsl:otherwise>
  </xsl:choose>
  </li>
</xsl:template>

<!-- Plan de l'étape: ses sections -->
<xsl:template match="PLAN_ETAPE">
  <div class="plan_etape"><ul><xsl:apply-templates/></ul></div>
</xsl:template>

<xsl:template match="PLAN_ETAPE//SECTION">
  <li>
  <xsl:if test="@active='oui'"><xsl:attribute name="class">active</xsl:attribute></xsl:if>
  <a href="MICA?label_section={@label}"><xsl:value-of select="@titre"/></a>
  <xsl:if test="SECTION"><ul><xsl:apply-templates/></ul></xsl:if>
  </li>
</xsl:template>

<xsl:template match="LIENS_SECTION">
  <form action="MICA" method="post" class="liens_section">
  <xsl:if test="@page_precedente='oui'"><input type="submit" name="section_precedente" value="Section précédente"/></xsl:if>
  <xsl:if test="@page_suivante='oui'"><input type="submit" name="section_suivante" value="Section suivante"/></xsl:if>
  </form>
</xsl:template>

<!-- Exercices: les questions sont nommées exerciceN_questionM, comme dans EtudeDeCas.verifierParametres -->
<xsl:template match="QUESTION_LIBRE">
  <div class="question">
  <xsl:apply-templates/>
  <input type="text" name="{concat('exercice', count(../preceding-sibling::EXERCICE) + 1, '_question', count(preceding-sibling::QUESTION_LIBRE|preceding-sibling::QUESTION_QUESTIONNAIRE) + 1)}">
    <!-- valeur n'est posée que pour un exercice non reconsultable: la réponse est montrée, pas renvoyée -->
    <xsl:if test="@valeur">
      <xsl:attribute name="value"><xsl:value-of select="@valeur"/></xsl:attribute>
      <xsl:attribute name="disabled">disabled</xsl:attribute>
    </xsl:if>
  </input>
  </div>
</xsl:template>

<xsl:template match="QUESTION_QUESTIONNAIRE">
  <xsl:variable name="nom" select="concat('exercice', count(../preceding-sibling::EXERCICE) + 1, '_question', count(preceding-sibling::QUESTION_LIBRE|preceding-sibling::QUESTION_QUESTIONNAIRE) + 1)"/>
  <div class="question">
  <xsl:apply-templates select="node()[not(self::REPONSE_QUESTIONNAIRE)]"/>
  <!-- points n'est posé que pour un exercice non reconsultable: le résultat est montré, les choix ne sont pas renvoyés -->
  <xsl:if test="@points"><p class="points">Points obtenus : <xsl:value-of select="@points"/></p></xsl:if>
  <xsl:for-each select="REPONSE_QUESTIONNAIRE">
    <div class="reponse">
    <input name="{$nom}" value="{position()}">
      <xsl:attribute name="type">
        <xsl:choose>
          <xsl:when test="../@type='QCU'">radio</xsl:when>
          <xsl:otherwise>checkbox</xsl:otherwise>
        </xsl:choose>
      </xsl:attribute>
      <xsl:if test="../@points"><xsl:attribute name="disabled">disabled</xsl:attribute></xsl:if>
    </input>
    <xsl:apply-templates/>
    </div>
  </xsl:for-each>
  </div>
</xsl:template>

<xsl:template match="ENCHAINEMENTS">
  <div class="enchainements">
  <xsl:for-each select="ENCHAINEMENT">
    <input type="submit" name="enchainement_etape_{@label_etape}" value="{@titre}"/>
  </xsl:for-each>
  </div>
</xsl:template>

<!-- Images (taille affichée) et équations (numérotées comme EtudeDeCas.chercherEquation) -->
<xsl:template match="ZONE_IMAGE/FICHIER">
  <img src="MICA?fichier={@nom}" width="{@largeur2}" height="{@hauteur2}" alt="{@nom}"/>
</xsl:template>

<xsl:template match="EQUATION">
  <img src="MICA?equation={count(preceding::EQUATION) + 1}" alt="équation"/>
</xsl:template>

<!-- Tout autre élément: son contenu dans un div -->
<xsl:template match="*">
  <div class="{local-name()}"><xsl:apply-templates/></div>
</xsl:template>

</xsl:stylesheet>
