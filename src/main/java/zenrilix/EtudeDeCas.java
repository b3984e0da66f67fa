/*
 * Loads a case study from a root XML file and the contribution files it references, then serves
 * its pages, library, glossary, bibliography and equation images. The constructor reads every
 * contribution once to build lookup tables that map step and section labels to their contribution
 * file, title and order, and gathers one shared library DOM, one bibliography and one glossary.
 * For each request, the current step or section is parsed again from its contribution file. It is
 * turned into an intermediate PAGE_MICA document with variables substituted, image sizes, past
 * answers and permitted transitions, and that document is passed through the XSL stylesheet.
 * Learner answers are checked by verifierParametres, written as variables into the SuiviEDC
 * tracking state by majVariables, and majSuivi moves the learner to another step or section.
 */
package zenrilix;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fields are only assigned by the constructor and the helpers it calls; all per-learner state
 * lives in the SuiviEDC passed to each method, so one instance serves every learner of the case
 * study.
 */
public class EtudeDeCas {
    /**
     * Root XML file of the case study; its file name without the last extension becomes the label.
     */
    private File fichier_xml;
    /**
     * Stylesheet used for both the intermediate page document and the library document.
     */
    private File fichier_xsl;
    private String label;
    private String titre;
    /**
     * Folder two levels above the root XML file; each contribution is expected at
     * <folder>/<label>/<label>.xml inside it.
     */
    private File dossier_edc;
    private String description;
    /**
     * Name of the variable whose rounded value is written as the page's progression attribute;
     * null when there is no VARIABLES element or no REF_PROGRESSION inside it.
     */
    private String nom_variable_progression;
    /**
     * Variable name to formula text; null when VARIABLES is absent, which getValeurVariable treats
     * as having no formulas at all.
     */
    private HashMap<String, String> formules_variables;
    /**
     * Contribution files in CONTRIBUTIONS order; each one existed when the constructor checked it.
     */
    private ArrayList<File> contributions_xml;
    /**
     * When a step label occurs in several contributions, put replaces the entry, so the last file
     * read wins.
     */
    private Hashtable<String, File> contribs_etapes; // label étape -> Fichier XML
    private Hashtable<String, File> contribs_sections; // label section -> Fichier XML
    private Hashtable<String, String> titres_etapes; // label étape -> titre étape
    private Hashtable<String, String> etape_section; // label section -> label étape
    /**
     * Each list is in depth-first document order with a section placed before its own
     * sub-sections; previous/next navigation relies on this order.
     */
    private Hashtable<String, ArrayList<String>> labels_sections; // label étape -> liste de labels sections
    /**
     * Filled in step reading order; only the contains test is used on it.
     */
    private ArrayList<String> etapes_bloquantes;
    /**
     * Holds only entries with a non-empty word and a non-empty definition; a repeated word keeps
     * the last definition read.
     */
    private Hashtable<String, String> glossaire; // mot -> définition
    /**
     * Null when the root has no PLAN element; then there is no first step and no summary content.
     */
    private Plan plan;
    private Bibliographie bibliographie;
    /**
     * Stays null until a BIBLIOTHEQUE element is met; pages then report bibliotheque="non" and
     * afficherBibliotheque refuses to run.
     */
    private Document bibliotheque; // une seule bibliothèque pour toute l'étude de cas

// CONSTRUCTEUR

    public EtudeDeCas (File fichier_xml, File fichier_xsl) throws ExceptionMICA {
        this.fichier_xml = fichier_xml;
        this.fichier_xsl = fichier_xsl;

        // The label is the file name cut at the last dot: "cas1.fr.xml" gives "cas1.fr", and a
        // name without a dot is kept whole.
        label = fichier_xml.getName();
        // The indexOf test avoids calling substring(0, -1) when there is no dot.
        if (label.indexOf('.') != -1) {
            label = label.substring(0, label.lastIndexOf('.'));
        }

        // Climbs two levels, so .../edc/racine/cas.xml gives .../edc, the folder that holds the
        // contribution subfolders.
        dossier_edc = fichier_xml.getParentFile().getParentFile();

        Document doc = OutilsXML.lectureDocumentXML(fichier_xml);
        Element racine = doc.getDocumentElement();
        // Only a root element whose local name is MICA is accepted; anything else aborts
        // construction.
        if (!"MICA".equals(racine.getLocalName())) {
            throw new ExceptionMICA("Mauvais élément racine pour " + label, true);
        }

        Element edc = OutilsXML.premierEnfant(racine, "ETUDE_DE_CAS");
        if (edc == null) {
            throw new ExceptionMICA("Aucun élément ETUDE_DE_CAS pour " + label);
        }
        // getAttribute returns an empty string when the attribute is absent, so the title is ""
        // rather than null.
        titre = edc.getAttribute("titre");

        // METADONNEES is required even though the only child read from it, DESCRIPTION, is
        // optional.
        Element metadonnees = OutilsXML.premierEnfant(edc, "METADONNEES");
        if (metadonnees == null) {
            throw new ExceptionMICA("Aucun élément METADONNEES pour " + label, true);
        }

        Element el_desc = OutilsXML.premierEnfant(metadonnees, "DESCRIPTION");
        if (el_desc == null) {
            description = null;
        } else {
            description = OutilsXML.valeurElement(el_desc);
        }

        // VARIABLES is optional; without it both the progression name and the formula table remain
        // null.
        Element variables = OutilsXML.premierEnfant(edc, "VARIABLES");
        if (variables != null) {
            Element ref_progression = OutilsXML.premierEnfant(variables, "REF_PROGRESSION");
            if (ref_progression != null) {
                nom_variable_progression = ref_progression.getAttribute("nom");
            } else {
                nom_variable_progression = null;
            }
            // Each VARIABLE is stored under its nom; a repeated name keeps the last formula, and a
            // missing formule attribute is stored as an empty string, not null.
            ArrayList<Element> elements_variables = OutilsXML.enfants(variables, "VARIABLE");
            formules_variables = new HashMap<String, String>();
            for (Element v : elements_variables) {
                formules_variables.put(v.getAttribute("nom"), v.getAttribute("formule"));
            }
        } else {
            nom_variable_progression = null;
            formules_variables = null;
        }

        // The Plan is built before the contributions are read, because the step loop below writes
        // each step's title into it.
        Element el_plan = OutilsXML.premierEnfant(edc, "PLAN");
        if (el_plan != null) {
            plan = new Plan(el_plan);
        } else {
            plan = null;
        }

        // Every REF_CONTRIBUTION must resolve to an existing file; one missing contribution makes
        // the whole case study fail to load.
        contributions_xml = new ArrayList<File>();
        Element contributions = OutilsXML.premierEnfant(edc, "CONTRIBUTIONS");
        if (contributions == null) {
            throw new ExceptionMICA("Aucun élément CONTRIBUTIONS pour " + label, true);
        }

        ArrayList<Element> elements_contributions = OutilsXML.enfants(contributions, "REF_CONTRIBUTION");
        for (Element c : elements_contributions) {
            String label_contribution = c.getAttribute("label");
            // A label such as "contrib2" resolves to <dossier_edc>/contrib2/contrib2.xml.
            File dossier_contrib = new File(dossier_edc, label_contribution);
            File fichier_contrib = new File(dossier_contrib, label_contribution + ".xml");
            if (! fichier_contrib.exists()) {
                throw new ExceptionMICA("EtudeDeCas " + label + ": la contribution " + label_contribution + " n'existe pas", true);
            }
            contributions_xml.add(fichier_contrib);
        }

        // On initialise ces Hashtables pouvant être enrichies dans ajouterSection et ajouterGlossaire
        contribs_etapes = new Hashtable<String, File>();
        // These tables start empty and are filled only by the contribution loop below and the
        // helpers it calls.
        contribs_sections = new Hashtable<String, File>();
        titres_etapes = new Hashtable<String, String>();
        etape_section = new Hashtable<String, String>();
        labels_sections = new Hashtable<String, ArrayList<String>>();
        etapes_bloquantes = new ArrayList<String>();
        glossaire = new Hashtable<String, String>();
        bibliographie = new Bibliographie();
        // Created lazily by ajouterBibliotheque when the first BIBLIOTHEQUE element is found.
        bibliotheque = null;

        // Second pass: each contribution is parsed again to collect its steps, sections and side
        // material.
        for (File fichier_contrib : contributions_xml) {
            Document doc_contrib = OutilsXML.lectureDocumentXML(fichier_contrib);
            Element racine_contrib = doc_contrib.getDocumentElement();
            // A contribution whose root is not MICA is skipped and adds no steps, sections or
            // glossary entries.
            if (! "MICA".equals(racine_contrib.getLocalName())) {
                continue; // Erreur
            }

            // Only ETAPE elements that are direct children of the contribution root are
            // registered.
            ArrayList<Element> etapes = OutilsXML.enfants(racine_contrib, "ETAPE");
            for (Element etape : etapes) {
                String label_etape = etape.getAttribute("label");
                if (plan != null) {
                    plan.setTitreEtape(label_etape, etape.getAttribute("titre")); // S'il y a un PLAN, il faut mettre à jour le titre étapes dans le plan
                }
                // Titles kept here feed the default titles of transitions in
                // creationDocumentIntermediaire.
                titres_etapes.put(label_etape, etape.getAttribute("titre"));
                contribs_etapes.put(label_etape, fichier_contrib);
                // Only the exact value "oui" marks a step as blocking; any other value or no
                // attribute leaves it non-blocking.
                if ("oui".equals(etape.getAttribute("bloquante"))) {
                    etapes_bloquantes.add(label_etape);
                }
                // Only top-level sections are passed here; ajouterSection recurses into nested
                // ones.
                ArrayList<Element> sections = OutilsXML.enfants(etape, "SECTION");
                for (Element section : sections) {
                    ajouterSection(section, fichier_contrib, label_etape);
                }

                // Library content is gathered only at step level, while bibliography and glossary
                // are also gathered for every section inside ajouterSection.
                ajouterBibliotheque(etape, fichier_contrib);
                ajouterBibliographie(etape);
                ajouterGlossaire(etape);
            }
        }
    }

    /**
     * Registers a section and then, recursively, its sub-sections, all under the same step. A step
     * holding S1 (with child S1a) and then S2 yields the list [S1, S1a, S2], because a parent is
     * appended before its children.
     */
    private void ajouterSection(Element section, File fichier_contrib, String label_etape) {
        String label_section = section.getAttribute("label");
        // A duplicated section label replaces the file and step mappings, but the label is
        // appended to the step's list a second time.
        contribs_sections.put(label_section, fichier_contrib);
        etape_section.put(label_section, label_etape);
        ArrayList<String> sections_etape = labels_sections.get(label_etape);
        // The list is created lazily, so a step without sections has no entry and
        // labelPremiereSection returns null for it.
        if (sections_etape == null) {
            sections_etape = new ArrayList<String>();
            labels_sections.put(label_etape, sections_etape);
        }
        sections_etape.add(label_section);

        ArrayList<Element> sous_sections = OutilsXML.enfants(section, "SECTION");
        for (Element sous_section : sous_sections) {
            ajouterSection(sous_section, fichier_contrib, label_etape);
        }

        // Section-level bibliography and glossary go into the same shared collections as the
        // step-level ones.
        ajouterBibliographie(section);
        ajouterGlossaire(section);
    }

    /**
     * Merges the ELEMENT_BIBLIOTHEQUE children of a step's first BIBLIOTHEQUE into the single
     * library document shared by the whole case study.
     */
    private void ajouterBibliotheque(Element parent, File fichier_contrib) throws ExceptionMICA {
        Element bibliotheque_locale = OutilsXML.premierEnfant(parent, "BIBLIOTHEQUE");
        if (bibliotheque_locale == null) {
            return;
        }
        // The first library found creates the document and its BIBLIOTHEQUE root, which carries
        // the case-study title.
        if (bibliotheque == null) {
            bibliotheque = OutilsXML.nouveauDocumentDOM();
            Element racine = bibliotheque.createElementNS(null, "BIBLIOTHEQUE");
            racine.setAttributeNS(null, "titre_edc", titre);
            bibliotheque.appendChild(racine);
        }

        Element racine_bibliotheque = bibliotheque.getDocumentElement();
        ArrayList<Element> elts_bibliotheque_locale = OutilsXML.enfants(bibliotheque_locale, "ELEMENT_BIBLIOTHEQUE");
        for (Element elt : elts_bibliotheque_locale) {
            // importNode with deep=true copies the element and its subtree into the library
            // document, leaving the contribution's DOM unchanged.
            Element elt_importe = (Element) bibliotheque.importNode(elt, true);
            Element zone_image = OutilsXML.premierEnfant(elt_importe, "ZONE_IMAGE");
            // Forcing localisation to "texte" means ajouterDimensionsImages matches neither the
            // "page" nor the "icône" case, so library images always get redim="non" and keep their
            // natural size.
            if (zone_image != null && ! "texte".equals(zone_image.getAttribute("localisation"))) {
                zone_image.setAttributeNS(null, "localisation", "texte");
            }
            // Image files are resolved relative to the folder of the contribution that holds the
            // element, not the folder of the library.
            ajouterDimensionsImages(elt_importe, fichier_contrib);
            racine_bibliotheque.appendChild(elt_importe);
        }
    }

    /**
     * Only the first BIBLIOGRAPHIE child is read, and each of its references is handed to
     * Bibliographie.ajouterReference in document order.
     */
    private void ajouterBibliographie(Element parent) {
        Element el_bibliographie = OutilsXML.premierEnfant(parent, "BIBLIOGRAPHIE");
        if (el_bibliographie != null) {
            ArrayList<Element> references = OutilsXML.enfants(el_bibliographie, "REFERENCE_BIBLIOGRAPHIQUE");
            for (Element el_ref : references) {
                bibliographie.ajouterReference(el_ref);
            }
        }
    }

    private void ajouterGlossaire(Element parent) {
        Element el_glossaire = OutilsXML.premierEnfant(parent, "GLOSSAIRE");
        if (el_glossaire != null) {
            ArrayList<Element> definitions = OutilsXML.enfants(el_glossaire, "DEFINITION_GLOSSAIRE");
            for (Element el_def : definitions) {
                String mot = el_def.getAttribute("mot");
                String definition = OutilsXML.valeurElement(el_def);
                // Entries with an empty word, or with a null or empty definition, are skipped.
                if (! "".equals(mot) && definition != null && ! "".equals(definition)) {
                    glossaire.put(mot, definition);
                }
            }
        }
    }

    /**
     * Writes the recorded answers into the page copy for exercises marked reconsultable="non", so
     * that the stylesheet can show them. This runs on the CONTENU copy, so the contribution files
     * are not affected.
     */
    private void ajouterReponsesPassees(Element parent, SuiviEDC suivi) {
        ArrayList<Element> exercices = OutilsXML.enfants(parent, "EXERCICE");
        for (Element exercice : exercices) {
            // A missing attribute counts as reconsultable; only the exact value "non" locks the
            // exercise.
            boolean reconsultable = ! "non".equals(exercice.getAttribute("reconsultable"));
            if (reconsultable) {
                // Reconsultable exercises are skipped, so only locked exercises receive their past
                // answers.
                continue;
            }
            ArrayList<Element> enfants = OutilsXML.enfants(exercice);
            for (Element question : enfants) {
                // Children other than the two question types are ignored.
                if (! "QUESTION_LIBRE".equals(question.getLocalName()) && ! "QUESTION_QUESTIONNAIRE".equals(question.getLocalName())) {
                    continue;
                }
                String nom_variable = question.getAttribute("nom_variable");
                // Questions whose variable is not yet defined in the tracking state are left
                // without a value.
                if (suivi.variableDefinie(nom_variable)) {
                    // Concatenation uses the double's text form, so a stored 2 becomes "2.0".
                    String valeur_variable = "" + suivi.getValeurVariable(nom_variable);
                    if ("QUESTION_LIBRE".equals(question.getLocalName())) {
                        // A free question receives the answer as valeur, while a questionnaire
                        // question receives the score as points.
                        question.setAttributeNS(null, "valeur", valeur_variable);
                    } else {
                        if ("QUESTION_QUESTIONNAIRE".equals(question.getLocalName())) {
                            question.setAttributeNS(null, "points", valeur_variable);
                        }
                    }
                }
            }
        }

        // On descend aussi dans les BLOC:
        ArrayList<Element> blocs = OutilsXML.enfants(parent, "BLOC");
        // Recursion reaches nested BLOC elements only; exercises wrapped in other elements are not
        // visited.
        for (Element bloc : blocs) {
            ajouterReponsesPassees(bloc, suivi);
        }
    }

// GETTERS

    public String getLabel() {
        return label;
    }

    public String getTitre() {
        return titre;
    }

    // Renvoie le premier label d'étape (null si aucun plan)
    public String labelPremiereEtape() {
        // Without a PLAN there is no defined first step.
        if (plan == null) {
            return null;
        }
        return plan.labelPremiereEtape();
    }

    // Renvoie le premier label de section d'une étape (null si aucune section)
    public String labelPremiereSection(String label_etape) {
        // Returns the first section in depth-first order; an unknown step, or a step without
        // sections, gives null.
        ArrayList<String> sections_etape = labels_sections.get(label_etape);
        if (sections_etape != null && ! sections_etape.isEmpty()) {
            return sections_etape.get(0);
        } else {
            return null;
        }
    }

    // Renvoie le label de la section suivante au sein d'une étape (null si aucune section suivante)
    public String labelSectionSuivante(String label_etape, String label_section) {
        // Scans the flattened list, so "next" can cross nesting levels: with [S1, S1a, S2], S1
        // gives S1a, S1a gives S2, and S2 or an unknown label gives null.
        if (label_etape == null || label_section == null) {
            return null;
        }
        ArrayList<String> sections_etape = labels_sections.get(label_etape);
        if (sections_etape != null && ! sections_etape.isEmpty()) {
            boolean suivante = false;
            // The flag is raised on a match and the following iteration returns that entry; if the
            // match is the last entry the loop ends and null is returned.
            for (String label : sections_etape) {
                if (suivante) {
                    return label;
                }
                if (label_section.equals(label)) {
                    suivante = true;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    // Renvoie le label de la section précédente au sein d'une étape (null si aucune section précédente)
    public String labelSectionPrecedente(String label_etape, String label_section) {
        // With [S1, S1a, S2], S1a gives S1 and S2 gives S1a. The first section returns the initial
        // null, and an unknown label falls through to null.
        if (label_etape == null || label_section == null) {
            return null;
        }
        ArrayList<String> sections_etape = labels_sections.get(label_etape);
        if (sections_etape != null && ! sections_etape.isEmpty()) {
            String label_precedent = null;
            for (String label : sections_etape) {
                if (label_section.equals(label)) {
                    return label_precedent;
                }
                label_precedent = label;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Prefers the file of the current section when it is known; otherwise it uses the step's file,
     * which is null for an unknown step.
     */
    public File getFichierContrib(SuiviEDC suivi) {
        String label_etape = suivi.getLabelEtape();
        String label_section = suivi.getLabelSection();

        if (label_section != null && contribs_sections.get(label_section) != null) {
            return contribs_sections.get(label_section);
        } else {
            return contribs_etapes.get(label_etape);
        }
    }

    /**
     * True only for steps marked bloquante="oui" at construction time.
     */
    public boolean etapeBloquante(String label_etape) {
        return etapes_bloquantes.contains(label_etape);
    }

    public String labelEtapeSection(String label_section) {
        // Returns null for a section label that was never registered.
        return etape_section.get(label_section);
    }

    // Retourne l'élément ETAPE correspondant à un label
    private Element lireEtape(String label) throws ExceptionMICA {
        // Both a null label and an unknown label throw; this method returns null only when the
        // file lacks a direct ETAPE child with that label.
        if (label == null) {
            throw new ExceptionMICA("lireEtape: label null");
        }
        File fichier_contrib = contribs_etapes.get(label);
        if (fichier_contrib == null) {
            throw new ExceptionMICA("Impossible de trouver l'étape " + label, true);
        }
        // The contribution file is parsed again on every call, so each returned element belongs to
        // a fresh Document and nothing is cached.
        Document doc_contrib = OutilsXML.lectureDocumentXML(fichier_contrib);
        Element racine = doc_contrib.getDocumentElement();
        ArrayList<Element> etapes = OutilsXML.enfants(racine, "ETAPE");
        for (Element etape : etapes) {
            if (label.equals(etape.getAttribute("label"))) {
                return etape;
            }
        }
        return null;
    }

    // Retourne l'élément section correspondant à un label
    private Element lireSection(String label) throws ExceptionMICA {
        if (label == null) {
            throw new ExceptionMICA("lireSection: label null");
        }
        File fichier_contrib = contribs_sections.get(label);
        if (fichier_contrib == null) {
            throw new ExceptionMICA("Impossible de trouver la section " + label, true);
        }
        Document doc_contrib = OutilsXML.lectureDocumentXML(fichier_contrib);
        Element racine = doc_contrib.getDocumentElement();
        ArrayList<Element> etapes = OutilsXML.enfants(racine, "ETAPE");
        for (Element etape : etapes) {
            // Searches the steps in file order and returns the first section found with that
            // label, at any depth.
            Element section = lireSection(etape, label);
            if (section != null) {
                return section;
            }
        }
        return null;
    }

    // Retourne l'élément section correspondant à un label (parcours récursif, cf. lireSection(String))
    private Element lireSection(Element parent, String label) throws ExceptionMICA {
        // Depth-first preorder search: each section is compared first, then its sub-sections are
        // searched before its next sibling.
        ArrayList<Element> sections = OutilsXML.enfants(parent, "SECTION");
        for (Element section : sections) {
            if (label.equals(section.getAttribute("label"))) {
                return section;
            } else {
                // On recherche dans les sous-sections
                Element ssection = lireSection(section, label);
                if (ssection != null) {
                    return ssection;
                }
            }
        }
        return null;
    }

// OPERATIONS

    public void afficherPage(HttpServletResponse resp, SuiviEDC suivi) throws ExceptionMICA {
        // A current step is required; a current section is optional.
        if (suivi.getLabelEtape() == null) {
            throw new ExceptionMICA("afficherPage: aucune étape courante ?!?");
        }
        Element etape = lireEtape(suivi.getLabelEtape());

        Element section;
        if (suivi.getLabelSection() == null) {
            section = null;
        } else {
            // Only the section subtree is passed on when a section is current, so the page shows
            // that section rather than the whole step.
            section = lireSection(suivi.getLabelSection());
        }

        Document doc_inter = creationDocumentIntermediaire(suivi, etape, section);

        // The response is declared as HTML in ISO-8859-1 before the stylesheet output is streamed
        // into it.
        resp.setContentType("text/html; charset=ISO-8859-1");
        OutputStream out;
        try {
            out = resp.getOutputStream();
        } catch (IOException ex) {
            throw new ExceptionMICA("afficherPage: HttpServletResponse.getOutputStream", ex);
        }

        // The XSLT output goes directly to the servlet output stream.
        OutilsXML.transformationXSLT(out, doc_inter, fichier_xsl);
    }

    /**
     * Builds the PAGE_MICA document that the stylesheet consumes. Its children are appended in
     * this order: the step plan, then PLAN_ETAPE and LIENS_SECTION when a section is shown, then
     * CONTENU, then ENCHAINEMENTS when at least one transition is allowed.
     */
    private Document creationDocumentIntermediaire(SuiviEDC suivi, Element etape, Element section)
        throws ExceptionMICA {

        Document doc_inter = OutilsXML.nouveauDocumentDOM();
        Element page = doc_inter.createElementNS(null, "PAGE_MICA");
        page.setAttributeNS(null, "titre_edc", titre);
        page.setAttributeNS(null, "label_etape", suivi.getLabelEtape());
        page.setAttributeNS(null, "titre_etape", etape.getAttribute("titre"));
        if (section != null) {
            page.setAttributeNS(null, "label_section", suivi.getLabelSection());
            page.setAttributeNS(null, "titre_section", section.getAttribute("titre"));
        }
        // These three flags tell the stylesheet whether the library, bibliography and glossary
        // links are available, each as "oui" or "non".
        page.setAttributeNS(null, "bibliotheque", bibliotheque==null ? "non" : "oui");
        page.setAttributeNS(null, "bibliographie", bibliographie.vide() ? "non" : "oui");
        page.setAttributeNS(null, "glossaire", glossaire.isEmpty() ? "non" : "oui");
        if (nom_variable_progression != null) {
            // The value goes through getValeurVariable, so a formula is applied, then Math.round
            // gives a long: 66.6 becomes "67" and 66.4 becomes "66".
            long valeur_progression = Math.round(getValeurVariable(nom_variable_progression, suivi));
            page.setAttributeNS(null, "progression", ""+valeur_progression);
        }
        if (plan != null) {
            Element plan_edc = plan.elementInter(doc_inter, suivi);
            page.appendChild(plan_edc);
        }
        if (section != null) {
            Element plan_etape = doc_inter.createElementNS(null, "PLAN_ETAPE");
            // The step outline is built from the whole step, not just the displayed section, with
            // the current section marked active.
            ajouterSectionsAuPlanEtape(plan_etape, etape, suivi.getLabelSection());
            page.appendChild(plan_etape);
            Element liens_section = doc_inter.createElementNS(null, "LIENS_SECTION");
            // Both navigation flags use the flattened section order of labelSectionSuivante and
            // labelSectionPrecedente.
            boolean page_suivante = labelSectionSuivante(suivi.getLabelEtape(),suivi.getLabelSection()) != null;
            liens_section.setAttributeNS(null, "page_suivante", page_suivante ? "oui" : "non");
            boolean page_precedente = labelSectionPrecedente(suivi.getLabelEtape(), suivi.getLabelSection()) != null;
            liens_section.setAttributeNS(null, "page_precedente", page_precedente ? "oui" : "non");
            page.appendChild(liens_section);
        }

        Element contenu = doc_inter.createElementNS(null, "CONTENU");
        // Without a section the whole step is copied, including its sections, which
        // remplacerVariables turns into bare SECTION elements.
        if (section != null) {
            remplacerVariables(contenu, section, suivi);
        } else {
            remplacerVariables(contenu, etape, suivi);
        }
        // Image sizes are resolved against the folder of the current contribution, taken from
        // getFichierContrib.
        ajouterDimensionsImages(contenu, getFichierContrib(suivi));
        // Past answers are applied to the copied content after variable substitution.
        ajouterReponsesPassees(contenu, suivi);
        page.appendChild(contenu);

        // Transitions are always read from the step element, even when a single section is
        // displayed.
        ArrayList<Element> enchainements_etape = OutilsXML.enfants(etape, "ENCHAINEMENT");
        if (enchainements_etape.size() > 0) {
            ArrayList<Element> enchainements_possibles = new ArrayList<Element>();
            for (Element enchainement_etape : enchainements_etape) {
                String condition = enchainement_etape.getAttribute("condition");
                // An empty condition always allows the transition; otherwise the formula must
                // evaluate to exactly 1.0.
                if ("".equals(condition) || testCondition(condition, suivi)) {
                    Element enchainement_possible = doc_inter.createElementNS(null, "ENCHAINEMENT");
                    String label_etape = enchainement_etape.getAttribute("etape");
                    enchainement_possible.setAttributeNS(null, "label_etape", label_etape);
                    // An explicit titre on the transition wins; otherwise the title registered for
                    // the target step is used.
                    if (! "".equals(enchainement_etape.getAttribute("titre"))) {
                        enchainement_possible.setAttributeNS(null, "titre", enchainement_etape.getAttribute("titre"));
                    } else {
                        enchainement_possible.setAttributeNS(null, "titre", titres_etapes.get(label_etape));
                    }
                    enchainements_possibles.add(enchainement_possible);
                }
            }
            // ENCHAINEMENTS is only added when at least one transition passed, so its absence
            // means no transition is currently open.
            if (enchainements_possibles.size() > 0) {
                Element enchainements = doc_inter.createElementNS(null, "ENCHAINEMENTS");
                for (Element enchainement_possible : enchainements_possibles) {
                    enchainements.appendChild(enchainement_possible);
                }
                page.appendChild(enchainements);
            }
        }

        // The page is attached to the document only after all its children have been built.
        doc_inter.appendChild(page);

        return doc_inter;
    }

    /**
     * Mirrors the nested SECTION structure of a step, keeping only the label, titre and active
     * attributes. SECTION elements found under other kinds of elements are not reached, because
     * recursion only enters SECTION elements.
     */
    private void ajouterSectionsAuPlanEtape(Element plan_etape, Element parent, String label_section_active) {
        Document doc_inter = plan_etape.getOwnerDocument();
        ArrayList<Element> enfants = OutilsXML.enfants(parent);
        for (Element el : enfants) {
            if ("SECTION".equals(el.getLocalName())) {
                Element section = doc_inter.createElementNS(null, "SECTION");
                String label_section = el.getAttribute("label");
                section.setAttributeNS(null, "label", el.getAttribute("label"));
                section.setAttributeNS(null, "titre", el.getAttribute("titre"));
                // Marks as active the section whose label equals the current one; labels are
                // registered as unique keys, so normally one entry is active.
                section.setAttributeNS(null, "active", label_section.equals(label_section_active) ? "oui" : "non");
                ajouterSectionsAuPlanEtape(section, el, label_section_active);
                plan_etape.appendChild(section);
            }
        }
    }

    // Remplace les éléments VALEUR_VARIABLE par la valeur de la variable courante (getValeurVariable)
    private void remplacerVariables(Element contenu, Element parent, SuiviEDC suivi) {
        // New nodes must be created by the page document, since DOM nodes cannot be appended
        // across documents.
        Document doc_inter = contenu.getOwnerDocument();
        Node n = parent.getFirstChild();
        while (n != null) {
            if (n instanceof Element) {
                Element sousel = (Element) n;
                String tag = sousel.getLocalName();
                // A SECTION becomes a new SECTION without attributes, which drops its label and
                // titre, and its content is processed recursively.
                if ("SECTION".equals(tag)) {
                    Element section = doc_inter.createElementNS(null, "SECTION");
                    remplacerVariables(section, sousel, suivi);
                    contenu.appendChild(section);
                } else if ("REF_SECTION".equals(tag)) {
                    // On ne conserve pas les références à une section dans la version destinée à l'affichage
                } else if ("VALEUR_VARIABLE".equals(tag)) {
                    String nom = sousel.getAttribute("nom");
                    Double valeur = null;
                    // A value is computed when the tracking state defines the variable or when a
                    // non-null formula exists for it; otherwise a placeholder text naming the
                    // variable is inserted.
                    if (suivi.variableDefinie(nom) || formules_variables != null && formules_variables.get(nom) != null)
                        valeur = new Double(getValeurVariable(nom, suivi));
                    Node nval;
                    if (valeur == null) {
                        nval = doc_inter.createTextNode("[variable sans valeur: "+nom+"]");
                    } else {
                        // Double.toString writes 3 as "3.0" and very large or small values in
                        // exponent form.
                        nval = doc_inter.createTextNode(valeur.toString());
                    }
                    contenu.appendChild(nval);
                } else if ("BIBLIOTHEQUE".equals(tag) || "BIBLIOGRAPHIE".equals(tag) || "GLOSSAIRE".equals(tag) || "ENCHAINEMENT".equals(tag)) {
                    // On ne conserve pas ces éléments
                } else {
                    // importNode with deep=false copies the element and its attributes but no
                    // children; the recursive call then rebuilds the children, so nested
                    // VALEUR_VARIABLE elements are replaced as well.
                    Element nouveau = (Element) doc_inter.importNode(sousel, false);
                    contenu.appendChild(nouveau);
                    remplacerVariables(nouveau, sousel, suivi);
                }
            } else {
                // Text, comments and other non-element nodes are copied as they are.
                Node nouveau = doc_inter.importNode(n, true);
                contenu.appendChild(nouveau);
            }
            n = n.getNextSibling();
        }
    }

    /**
     * Adds size attributes to every FICHIER child of every ZONE_IMAGE found at any depth under
     * parent. The recursion does not descend further inside a ZONE_IMAGE itself.
     */
    private void ajouterDimensionsImages(Element parent, File fichier_contrib) throws ExceptionMICA {
        Node n = parent.getFirstChild();
        while (n != null) {
            if (n instanceof Element) {
                Element sousel = (Element) n;
                String tag = sousel.getLocalName();
                if ("ZONE_IMAGE".equals(tag)) {
                    String localisation = sousel.getAttribute("localisation");
                    ArrayList<Element> fichiers = OutilsXML.enfants(sousel, "FICHIER");
                    for (Element el_fichier : fichiers) {
                        String nom = el_fichier.getAttribute("nom");
                        // The file name is resolved against the folder of the contribution file.
                        File fichier = new File(fichier_contrib.getParentFile(), nom);
                        Dimensions dim = new Dimensions(fichier);
                        int largeur1 = dim.getLargeur();
                        int hauteur1 = dim.getHauteur();
                        // largeur1 and hauteur1 record the natural size as measured by Dimensions.
                        el_fichier.setAttributeNS(null, "largeur1", ""+largeur1);
                        el_fichier.setAttributeNS(null, "hauteur1", ""+hauteur1);

                        int largeur_max, hauteur_max; // Dimension max autorisées dans le document final
                        boolean redim;
                        // "page" images are fitted into a 300 by 300 box and "icône" images into a
                        // 100 by 100 box, but only when one side exceeds the limit; any other
                        // localisation is never resized.
                        if ("page".equals(localisation) && (largeur1 > 300 || hauteur1 > 300)) {
                            redim = true;
                            largeur_max = 300;
                            hauteur_max = 300;
                        } else if ("icône".equals(localisation) && (largeur1 > 100 || hauteur1 > 100)) {
                            redim = true;
                            largeur_max = 100;
                            hauteur_max = 100;
                        } else {
                            redim = false;
                            largeur_max = 0;
                            hauteur_max = 0;
                        }
                        el_fichier.setAttributeNS(null, "redim", redim ? "oui" : "non");

                        if (redim) {
                            int largeur2, hauteur2; // Dimension affichée dans le document final
                            // The side that overflows more is pinned to the limit and the other is
                            // scaled to keep the aspect ratio. A 600x400 page image gives ratios
                            // 2.0 against 1.33, hence 300x200. A 200x500 image gives 0.67 against
                            // 1.67, hence 120x300. Because resizing needs one side above a
                            // positive limit, the side used as a divisor is always positive.
                            if (1.0 * largeur1 / largeur_max > 1.0 * hauteur1 / hauteur_max) {
                                largeur2 = largeur_max;
                                hauteur2 = (int) Math.round(1.0 * largeur_max / largeur1 * hauteur1);
                                if (hauteur2 > hauteur_max) {
                                    hauteur2 = hauteur_max; // vérification inutile a priori
                                }
                            } else {
                                hauteur2 = hauteur_max;
                                largeur2 = (int) Math.round(1.0 * hauteur_max / hauteur1 * largeur1);
                                if (largeur2 > largeur_max) {
                                    largeur2 = largeur_max; // vérification inutile a priori
                                }
                            }
                            el_fichier.setAttributeNS(null, "largeur2", ""+largeur2);
                            el_fichier.setAttributeNS(null, "hauteur2", ""+hauteur2);
                        } else {
                            // Without resizing, the displayed size equals the natural size.
                            el_fichier.setAttributeNS(null, "largeur2", ""+largeur1);
                            el_fichier.setAttributeNS(null, "hauteur2", ""+hauteur1);
                        }
                    }
                } else {
                    ajouterDimensionsImages(sousel, fichier_contrib);
                }
            }
            n = n.getNextSibling();
        }
    }

// Retourne la valeur d'une variable, en tenant compte de la formule éventuelle de la variable
// Les variables qui n'apparaissent pas dans le tableau "formules_variables" gardent leur valeur habituelle
    protected double getValeurVariable(String nom, SuiviEDC suivi) {
        if (formules_variables == null || formules_variables.get(nom) == null) {
            return suivi.getValeurVariable(nom);
        }
        String formule = formules_variables.get(nom);
        return new Formule(formule,this,suivi).evaluer();
    }

// Retourne vrai si la condition exprimée par une formule est respectée
    public boolean testCondition(String condition, SuiviEDC suivi) {
        double res = new Formule(condition,this,suivi).evaluer();
        // Only an exact result of 1.0 counts as true; 0, 0.5 or 2 all count as false.
        return (res == 1.0);
    }

// Teste s'il y a une règle d'enchainement de l'étape 1 à l'étape 2
// Le paramètre suivi n'est pas obligatoire
    public boolean enchainementPossible(String label_etape1, String label_etape2, SuiviEDC suivi)
        throws ExceptionMICA {

        if (label_etape2 == null) {
            throw new ExceptionMICA("enchainementPossible: label_etape2 null");
        }

        // A null or unknown first label makes lireEtape throw, and a null result is reported as
        // missing.
        Element etape = lireEtape(label_etape1);
        if (etape == null) {
            throw new ExceptionMICA("enchainementPossible: Etape " + label_etape1 + " introuvable !");
        }
        ArrayList<Element> enchainements_etape = OutilsXML.enfants(etape, "ENCHAINEMENT");
        for (Element enchainement_etape : enchainements_etape) {
            String label_etape_enchainement = enchainement_etape.getAttribute("etape");
            // Without a tracking state, conditions are ignored and any transition to the target
            // step is enough.
            if (suivi == null) {
                if (label_etape2.equals(label_etape_enchainement)) {
                    return true;
                }
            } else {
                // With a tracking state, every transition to the target is tried in order, and the
                // first one whose condition is empty or evaluates to 1.0 allows the move.
                if (label_etape2.equals(label_etape_enchainement)) {
                    String condition = enchainement_etape.getAttribute("condition");
                    if ("".equals(condition) || testCondition(condition, suivi)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

// Vérifie les réponses envoyées pour l'étape courante:
// pas de nouvelle réponse à un exercice non reconsultable d'une étape déjà passée,
// et réponses obligatoires pour une étape bloquante pas encore passée
    public void verifierParametres(Hashtable<String, ArrayList<String>> parametres, SuiviEDC suivi)
        throws ExceptionMICA {

        String label_etape = suivi.getLabelEtape();
        if (label_etape == null) {
            throw new ExceptionMICA("verifierParametres: aucune étape courante ?!?");
        }
        // Blocking status and completion are both determined for the current step before its
        // exercises are scanned.
        boolean bloquante = etapeBloquante(label_etape);

        Element etape = lireEtape(label_etape);
        boolean etape_passee = suivi.getValeurVariable(label_etape) == 1.0; // La variable de l'étape vaut 1 quand l'étape a été passée

        ArrayList<Element> exercices = OutilsXML.enfants(etape, "EXERCICE");
        // Parameter names are built from the 1-based exercise position among the step's direct
        // EXERCICE children and the 1-based question position among its question elements. For
        // example, the second question of the first exercise is exercice1_question2, which matches
        // the numbering used by chercherQuestion.
        for (int i = 0; i < exercices.size(); i++) {
            Element exercice = exercices.get(i);
            boolean reconsultable = ! "non".equals(exercice.getAttribute("reconsultable"));
            int numero_question = 0;
            Node item = exercice.getFirstChild();
            while (item != null) {
                if (item instanceof Element) {
                    Element sousel = (Element) item;
                    if ("QUESTION_LIBRE".equals(sousel.getLocalName()) || "QUESTION_QUESTIONNAIRE".equals(sousel.getLocalName())) {
                        numero_question++;
                        String nom_parametre = "exercice"+(i+1)+"_question"+numero_question;
                        ArrayList<String> valeurs = parametres.get(nom_parametre);
                        if (valeurs == null || valeurs.isEmpty() || "".equals(valeurs.get(0))) { // Il n'y a pas de valeur envoyée pour cette question
                            // A missing answer fails only on a blocking step that has not yet been
                            // passed.
                            if (! etape_passee && bloquante) { // Exercice non fait, et étape bloquante: problème
                                throw new ExceptionMICA("L'étape est bloquante: il faut répondre aux exercices pour continuer", true);
                            }
                        } else {
                            // A value sent again for a step already passed fails only when the
                            // exercise is locked with reconsultable="non".
                            if (etape_passee && ! reconsultable) {
                                throw new ExceptionMICA("Vous n'avez pas le droit d'envoyer de nouvelles valeurs pour cet exercice.", true);
                            }
                        }
                    }
                }
                item = item.getNextSibling();
            }
        }
    }

// Met à jour les variables du suivi à partir des réponses envoyées (paramètres exerciceN_questionM)
    public void majVariables(Hashtable<String, ArrayList<String>> parametres, SuiviEDC suivi)
        throws ExceptionMICA {

        if (suivi.getLabelEtape() == null) {
            throw new ExceptionMICA("majVariables: aucune étape courante ?!?");
        }

        // Every entry in the table must be an exercise answer; the first badly formed name aborts
        // the method. Variables already set for earlier entries stay set, and Hashtable iteration
        // order is not defined.
        Iterator<Map.Entry<String, ArrayList<String>>> it = parametres.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<String>> parametre = it.next();
            String nom_parametre = parametre.getKey();
            ArrayList<String> valeurs_parametre = parametre.getValue();

            int numero_exo, numero_question;
            int pos_souligne = nom_parametre.indexOf('_');
            if (pos_souligne == -1) {
                throw new ExceptionMICA("Nom de paramètre incorrect: " + nom_parametre);
            }
            // The prefix lengths are skipped rather than compared: in "exercice3_question2" the
            // underscore is at index 9, so the exercise number is the text from index 8 to 9, "3",
            // and the question number starts at index 18, giving "2".
            String s_numero_exo = nom_parametre.substring("exercice".length(), pos_souligne);
            String s_numero_question = nom_parametre.substring(pos_souligne+1+"question".length());
            try {
                numero_exo = Integer.valueOf(s_numero_exo);
                numero_question = Integer.valueOf(s_numero_question);
            } catch (NumberFormatException ex) {
                throw new ExceptionMICA("majVariables " + nom_parametre, ex);
            }

            // The step is parsed again for each parameter, and chercherQuestion maps the two
            // numbers to an element.
            Element etape = lireEtape(suivi.getLabelEtape());
            Element question = chercherQuestion(etape, numero_exo, numero_question); // lance une exception si introuvable
            String nom_variable = question.getAttribute("nom_variable");
            // A question without nom_variable cannot store an answer, so it is rejected.
            if ("".equals(nom_variable)) {
                throw new ExceptionMICA("Aucune variable définie pour la question " + numero_question + " de l'exercice " + numero_exo);
            }
            if ("QUESTION_LIBRE".equals(question.getLocalName())) {
                // A free answer must be a single value; an empty value leaves the variable
                // unchanged, and text that Double.valueOf rejects raises an error.
                if (valeurs_parametre.size() > 1) {
                    throw new ExceptionMICA("Plus d'une valeur pour une réponse libre ?!?");
                }
                if (! "".equals(valeurs_parametre.get(0))) { // Si aucune valeur envoyée, la variable reste inchangée
                    try {
                        suivi.setValeurVariable(nom_variable, Double.valueOf(valeurs_parametre.get(0)));
                    } catch (NumberFormatException ex) {
                        throw new ExceptionMICA(valeurs_parametre.get(0) + " n'est pas un nombre !", true);
                    }
                }
                // Skips the questionnaire handling below once the free answer is handled.
                continue;
            }

            String type = question.getAttribute("type");
            // For a single-choice question, the value is the 1-based position of the chosen
            // REPONSE_QUESTIONNAIRE, and the variable receives that answer's points. A value of
            // "2" takes the second answer's points.
            if ("QCU".equals(type)) {
                if (valeurs_parametre.size() > 1) {
                    throw new ExceptionMICA("Plus d'une valeur pour une réponse à une question à choix unique ?!?");
                }
                String s_numero_reponse = valeurs_parametre.get(0);
                int numero_reponse;
                try {
                    numero_reponse = Integer.valueOf(s_numero_reponse);
                } catch (NumberFormatException ex) {
                    throw new ExceptionMICA("majVariables " + nom_parametre, ex);
                }
                ArrayList<Element> reponses = OutilsXML.enfants(question, "REPONSE_QUESTIONNAIRE");
                if (numero_reponse < 1 || numero_reponse > reponses.size()) {
                    throw new ExceptionMICA("Mauvais numéro de réponse : " + numero_reponse);
                }
                Element reponse = reponses.get(numero_reponse - 1);
                String s_points = reponse.getAttribute("points");
                try {
                    suivi.setValeurVariable(nom_variable, Double.valueOf(s_points));
                } catch (NumberFormatException ex) {
                    throw new ExceptionMICA(s_points + " n'est pas un nombre !", true);
                }
            } else {
                // Any other type adds up the points of every selected answer: choosing answers 1
                // and 3, worth 1 and 0.5, stores 1.5.
                double points = 0.0;
                for (String valeur_parametre : valeurs_parametre) {
                    int numero_reponse;
                    try {
                        numero_reponse = Integer.valueOf(valeur_parametre);
                    } catch (NumberFormatException ex) {
                        throw new ExceptionMICA("majVariables " + nom_parametre, ex);
                    }
                    ArrayList<Element> reponses = OutilsXML.enfants(question, "REPONSE_QUESTIONNAIRE");
                    if (numero_reponse < 1 || numero_reponse > reponses.size()) {
                        throw new ExceptionMICA("Mauvais numéro de réponse : " + numero_reponse);
                    }
                    Element reponse = reponses.get(numero_reponse - 1);
                    String s_points = reponse.getAttribute("points");
                    try {
                        double points_reponse = Double.valueOf(s_points);
                        points += points_reponse;
                    } catch (NumberFormatException ex) {
                        throw new ExceptionMICA("majVariables: Le nombre de points d'une réponse n'est pas un nombre: " + s_points, ex, true);
                    }
                }
                suivi.setValeurVariable(nom_variable, new Double(points));
            }
        }
    }

    public void majSuivi(SuiviEDC suivi, String label_nouvelle_etape, String label_nouvelle_section)
        throws ExceptionMICA {

        // Called while the tracking state still points at the step being left, before any label is
        // changed.
        suivi.etapeTerminee();
        if (label_nouvelle_etape != null) {
            suivi.setLabelEtape(label_nouvelle_etape);
            // When no section is given, the learner lands on the first section of the new step, or
            // on no section if it has none.
            if (label_nouvelle_section == null) {
                suivi.setLabelSection(labelPremiereSection(label_nouvelle_etape));
            }
            Element etape = lireEtape(label_nouvelle_etape);
            ArrayList<Element> enchainements_etape = OutilsXML.enfants(etape, "ENCHAINEMENT");
            // A step without any ENCHAINEMENT is terminal, so reaching it marks the case study as
            // finished.
            if (enchainements_etape.size() == 0) {
                suivi.setTerminee();
            }
        }
        // An explicit section is applied last, overriding the default first section; with a null
        // step it moves the learner within the current step.
        if (label_nouvelle_section != null) {
            suivi.setLabelSection(label_nouvelle_section);
        }
    }

    // Recherche la question de l'étude de cas (une Element) correspondant à un numéro d'exercice et un numéro de question
    // Les numéros commencent au premier exercice/première question.
    private Element chercherQuestion(Element etape, int numero_exo, int numero_question) throws ExceptionMICA {
        ArrayList<Element> exercices = OutilsXML.enfants(etape, "EXERCICE");
        if (numero_exo < 1 || numero_exo > exercices.size()) {
            throw new ExceptionMICA("Mauvais numéro d'exercice : " + numero_exo);
        }
        Element exercice = exercices.get(numero_exo - 1);
        // Only question elements are collected, skipping other children, so positions match the
        // numbering used in verifierParametres.
        ArrayList<Element> questions = new ArrayList<Element>();
        Node item = exercice.getFirstChild();
        while (item != null) {
            if (item instanceof Element) {
                Element sousel = (Element) item;
                if ("QUESTION_LIBRE".equals(sousel.getLocalName()) || "QUESTION_QUESTIONNAIRE".equals(sousel.getLocalName())) {
                    questions.add(sousel);
                }
            }
            item = item.getNextSibling();
        }
        if (numero_question < 1 || numero_question > questions.size()) {
            throw new ExceptionMICA("Mauvais numéro de question : " + numero_question);
        }
        return questions.get(numero_question - 1);
    }


    public void afficherBibliotheque(HttpServletResponse resp)
        throws ExceptionMICA {

        // Without any BIBLIOTHEQUE in the contributions there is nothing to transform, so an error
        // is raised.
        if (bibliotheque == null) {
            throw new ExceptionMICA("Aucune bibliothèque à afficher !");
        }
        OutputStream out;
        try {
            out = resp.getOutputStream();
        } catch (IOException ex) {
            throw new ExceptionMICA("afficherBibliotheque: HttpServletResponse.getOutputStream", ex);
        }
        // The library document is transformed with the same stylesheet as ordinary pages, which
        // tells them apart by their root element.
        OutilsXML.transformationXSLT(out, bibliotheque, fichier_xsl);
    }

    public void afficherSommaire(PrintWriter pw, SuiviEDC suivi) {
        ServletMICA.entete(pw, titre, "Sommaire");
        // Without a plan the summary contains only the header, the return link and the footer.
        if (plan != null)
            plan.afficherSommaire(pw, suivi);
        pw.println("<p><a href=\"MICA?page=accueil\">Revenir à l'accueil</a></p>");
        ServletMICA.pied(pw);
    }

    public void afficherGlossaire(PrintWriter pw) {
        ServletMICA.entete(pw, titre, "Glossaire");
        // The first loop prints an index of links to the lowercase anchors a to z.
        String lettres = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        pw.println("<p>");
        for (int i = 0; i < lettres.length(); i++) {
            char c = lettres.charAt(i);
            pw.println("[<a href=\"#"+Character.toLowerCase(c)+"\">"+c+"</a>] ");
        }
        pw.println("</p>");
        // t1 and t2 are aligned by position, so a lowercase first letter, accented or not, is
        // grouped under its plain uppercase letter: "été" goes under E. An uppercase first letter
        // is compared as it stands, and any other first character never matches a letter.
        String t1 = "aàbcçdeéèêfghiïîjklmnoôpqrstuùvwxyz";
        String t2 = "AABCCDEEEEFGHIIIJKLMNOOPQRSTUUVWXYZ";
        // t3 and t4 are aligned by position to build the entry anchor: the space becomes "_" and
        // accented vowels lose their accent, so "clé usée" gives "cle_usee".
        String t3 = " àâéèêîïôöùû";
        String t4 = "_aaeeeiioouu";
        for (int i = 0; i < lettres.length(); i++) {
            char c = lettres.charAt(i);
            ArrayList<String> selection_mots = new ArrayList<String>();
            // The whole glossary is scanned once per letter, and Hashtable key order is not
            // defined, so words under a letter are not sorted.
            Enumeration<String> mots = glossaire.keys();
            while (mots.hasMoreElements()) {
                String mot = mots.nextElement();
                // charAt(0) cannot fail, because ajouterGlossaire never stores an empty word.
                char lettre1 = mot.charAt(0);
                int ind = t1.indexOf(lettre1);
                if (ind != -1) {
                    lettre1 = t2.charAt(ind);
                }
                if (lettre1 == c) {
                    selection_mots.add(mot);
                }
            }
            if (! selection_mots.isEmpty()) {
                pw.println("<a name=\""+Character.toLowerCase(c)+"\"></a>");
                pw.println("<h2>- " + c + " -</h2>");
                pw.println("<dl>");
                for (String mot : selection_mots) {
                    String ancre = mot;
                    for (int j = 0; j < t3.length(); j++) {
                        ancre = ancre.replace(t3.charAt(j), t4.charAt(j));
                    }
                    pw.println("<dt><a name=\""+ancre+"\"><b>" + mot + "</b></a></dt>");
                    pw.println("<dd>" + OutilsXML.encoder(glossaire.get(mot)) + "</dd>");
                }
                pw.println("</dl>");
            }
        }
        ServletMICA.pied(pw);
    }

    public void afficherBibliographie(PrintWriter pw) {
        ServletMICA.entete(pw, titre, "Bibliographie");
        // Bibliographie writes its own content between the shared header and footer.
        bibliographie.afficher(pw);
        ServletMICA.pied(pw);
    }

    /**
     * Sends the numero-th EQUATION of the current section, or of the step when there is no
     * section, as a PNG decoded from the element's Base64 text.
     */
    public void envoyerEquation(HttpServletResponse resp, int numero, SuiviEDC suivi)
        throws ExceptionMICA {

        if (suivi.getLabelEtape() == null) {
            throw new ExceptionMICA("envoyerEquation: aucune étape courante ?!?");
        }
        Element parent;
        // The section is searched in preference to the step, so numbers count equations within the
        // displayed section only.
        if (suivi.getLabelSection() == null) {
            parent = lireEtape(suivi.getLabelEtape());
        } else {
            parent = lireSection(suivi.getLabelSection());
        }
        // A number of zero or less, or beyond the last equation, gives null and an error.
        Element el_equation = chercherEquation(parent, numero);
        if (el_equation == null) {
            throw new ExceptionMICA("Etape " + suivi.getLabelEtape() + ": équation introuvable: " + numero, true);
        }
        String imageBase64 = OutilsXML.valeurElement(el_equation);
        DecodeurBase64 decodeur = new DecodeurBase64(new StringReader(imageBase64));

        int c;
        resp.setContentType("image/png");
        OutputStream out;
        try {
            out = resp.getOutputStream();
        } catch (IOException ex) {
            throw new ExceptionMICA("envoyerEquation: HttpServletResponse.getOutputStream", ex);
        }
        try {
            // Bytes are copied one by one until the decoder returns -1 at the end of its input,
            // and both streams are then closed.
            while ((c = decodeur.read()) != -1) {
                out.write(c);
            }
            decodeur.close();
            out.close();
        } catch (IOException ex) {
            throw new ExceptionMICA("envoyerEquation " + numero, ex);
        }
    }

    // Retourne la n-ième balise EQUATION dans l'arbre DOM
    // (à partir de 1 et non 0 !)
    private Element chercherEquation(Element parent, int numero) {
        // Iterative preorder walk of the subtree under parent that counts EQUATION elements in
        // document order, including ones nested inside other equations. With two equations, numero
        // 2 returns the later one, and any number of zero or less never matches.
        int i = 0;
        Node n = parent.getFirstChild();
        while (n != null) { // parcours itératif de l'arbre DOM à partir de parent
            if (n instanceof Element) {
                Element sousel = (Element) n;
                String tag = sousel.getLocalName();
                if ("EQUATION".equals(tag)) {
                    i++;
                    if (i == numero) { // la n-ième équation trouvée
                        return sousel;
                    }
                }
            }
            // Descends first into the current node's first child, so whole subtrees are visited
            // before later siblings.
            if (n.getFirstChild() != null) {
                n = n.getFirstChild();
            } else {
                // Climbs until it reaches an ancestor that has a next sibling; reaching parent
                // ends the walk, so nodes outside parent are never visited.
                while (n != null && n.getNextSibling() == null) {
                    n = n.getParentNode();
                    if (n == parent) { // fin du parcours
                        n = null;
                    }
                }
                if (n != null) {
                    n = n.getNextSibling();
                }
            }
        }
        return null;
    }
}
