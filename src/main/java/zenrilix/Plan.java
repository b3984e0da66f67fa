package zenrilix;

import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Plan du projet d'édition.
 */

public class Plan {

    /**
     * Kept in document order; labelPremiereEtape and both outputs depend on that order.
     */
    private ArrayList<ElementDuPlan> elements = new ArrayList<ElementDuPlan>();

    /**
     * Constructeur depuis un élément DOM.
     * @param el Noeud DOM relatif au plan.
    */
    public Plan(Element el) {
        // Children other than DOSSIER and REF_ETAPE are skipped. Folders build their own children,
        // so any nesting depth is read here.
        for (Element enfant : OutilsXML.enfants(el)) {
            if ("DOSSIER".equals(enfant.getLocalName())) {
                elements.add(new DossierDuPlan(enfant));
            } else if ("REF_ETAPE".equals(enfant.getLocalName())) {
                elements.add(new EtapeDuPlan(enfant));
            }
        }
    }

    /**
     * Construction
     * @return Renvoie le label de la première étape (qui sert
     * à l'initialisation du système).
    */
    public String labelPremiereEtape() {
        // An empty plan has no first step, so callers must accept null.
        if (elements.size() < 1) {
            return null;
        }
        // Only the first element is examined. A plan whose first element is an empty DOSSIER,
        // followed by a REF_ETAPE, returns null, not that step's label.
        ElementDuPlan premierElement = elements.get(0);
        if (premierElement instanceof EtapeDuPlan) {
            return ((EtapeDuPlan)premierElement).getLabel();
        } else {
            // This cast holds because ElementDuPlan has only the two implementations in this
            // class.
            return ((DossierDuPlan)premierElement).labelPremiereEtape();
        }
    }

    /**
     * Mutateur pour les titres des étapes.
     * @param label Label de l'étape
     * @param titre Titre de l'étape
    */
    public void setTitreEtape(String label, String titre) {
        // The pair is sent to every element. Each step compares the label itself, so every step
        // with that label takes the title, and an unknown label changes nothing.
        for (ElementDuPlan elplan : elements) {
            elplan.setTitreEtape(label, titre);
        }
    }

    /**
     * Fabrique la partie PLAN_EDC de l'intermédiaire.
     * @param doc_inter Document de l'intermédiaire.
     * @param suivi Suivi du projet d'édition.
     * @return Noeud DOM créé.
    */
    public Element elementInter(Document doc_inter, SuiviEDC suivi) {
        Element plan_edc = doc_inter.createElementNS(null, "PLAN_EDC");
        for (ElementDuPlan elplan : elements) {
            // Folders return nested DOSSIER elements, so PLAN_EDC mirrors the plan tree.
            plan_edc.appendChild(elplan.elementInter(doc_inter, suivi));
        }
        return plan_edc;
    }

    /**
     * Sommaire du plan.
     * @param pw Writer vers le flux sortant.
     * @param suivi Suivi du projet.
    */
    public void afficherSommaire(PrintWriter pw, SuiviEDC suivi) {
        // Each folder opens its own nested list, so the HTML nesting follows the folder depth.
        pw.println("<ul>");
        for (ElementDuPlan elplan : elements) {
            elplan.afficherSommaire(pw, suivi);
        }
        pw.println("</ul>");
    }





    /**
     * Interface pour les classes gérant les éléments du plan
     * Type possibles: classe EtapeDuPlan et classe DossierDuPlan.
     * NB: Un élément du plan est soit une étape soit un
     * dossier.
     * Un dossier est une structure récursive, chaque dossier
     * est associé à une liste d'éléments du plan.
    */
    interface ElementDuPlan {
        /**
         * Accesseur
         * @return Le titre de l'étape ou du dossier.
        */
        public String getTitre();

        /**
         * Mutateur pour le titre d'une étape
         * @param label Le label d'une étape supposé correspondre au label de l'étape concernée
         * @param titre Le titre de l'étape à placer dans le plan
        */
        public void setTitreEtape(String label, String titre);

        /**
         * Ajout à l'élément du plan (dossier ou étape à l'intérieur d'un
         * dossier précédent)
         * IMPORTANT: dans le cas d'un dossier, méthode récursive.
         * @param doc_inter Document XML de l'intermédiaire.
         * @param suivi Suivi du projet d'édition: informe du droit d'accès et
         * de l'étape en cours.
         * @return L'élément XML éventuellement récursif ainsi créé.
        */
        public Element elementInter(Document doc_inter, SuiviEDC suivi);

        /**
         * Sommaire du plan
         * @param pw Writer pour le flux sortant
         * @param suivi Suivi du projet d'édition
        */
        public void afficherSommaire(PrintWriter pw, SuiviEDC suivi);
    }






    /**
     * Dossier du plan: contient des étapes ou des sous-dossiers.
    */
    class DossierDuPlan implements ElementDuPlan {

        private String titre;
        private ArrayList<ElementDuPlan> elements = new ArrayList<ElementDuPlan>();

        /**
         * Accesseur:
         * @return Le titre du dossier.
        */
        public String getTitre() {
            return titre;
        }

        /**
         * Mutateur pour le titre d'une étape
         * @param label
         * @param titre
        */
        public void setTitreEtape(String label, String titre) {
            // This recurses into sub-folders. A folder's own title is never changed here.
            for (ElementDuPlan elplan : elements) {
                elplan.setTitreEtape(label, titre);
            }
        }

        /**
         * Constructeur à partir d'un noeud DOM.
         * @param el Noeud donnant la description du dossier dans le plan.
        */
        DossierDuPlan(Element el) {
            titre = el.getAttribute("titre");
            for (Element enfant : OutilsXML.enfants(el)) {
                if ("DOSSIER".equals(enfant.getLocalName())) {
                    elements.add(new DossierDuPlan(enfant));
                } else if ("REF_ETAPE".equals(enfant.getLocalName())) {
                    elements.add(new EtapeDuPlan(enfant));
                }
            }
        }

        /**
         * Construction:
         * @return Renvoie le label de la première étape (qui sert
         * à l'initialisation du système).
        */
        String labelPremiereEtape() {
            // Like Plan.labelPremiereEtape: an empty folder yields null, and only its first
            // element is followed.
            if (elements.size() < 1) {
                return null;
            }
            ElementDuPlan premierElement = elements.get(0);
            if (premierElement instanceof EtapeDuPlan) {
                return ((EtapeDuPlan)premierElement).getLabel();
            } else {
                return ((DossierDuPlan)premierElement).labelPremiereEtape();
            }
        }


        /**
         * Ajout à l'élément du plan (dossier ou étape à l'intérieur d'un
         * dossier précédent)
         * IMPORTANT: dans le cas d'un dossier, méthode récursive.
         * @param doc_inter Document XML de l'intermédiaire.
         * @param suivi Suivi du projet d'édition: informe du droit d'accès et
         * de l'étape en cours.
         * @return L'élément XML éventuellement récursif ainsi créé.
        */
        public Element elementInter(Document doc_inter, SuiviEDC suivi) {
            Element el_dossier = doc_inter.createElementNS(null, "DOSSIER");
            el_dossier.setAttributeNS(null, "titre", titre);
            for (ElementDuPlan elplan : elements) {
                el_dossier.appendChild(elplan.elementInter(doc_inter, suivi));
            }
            return el_dossier;
        }
        /**
         * Sommaire du plan
         * @param pw Writer pour le flux sortant
         * @param suivi Suivi du projet d'édition
        */
        public void afficherSommaire(PrintWriter pw, SuiviEDC suivi) {
            pw.println("<ul>");
            for (ElementDuPlan elplan : elements) {
                elplan.afficherSommaire(pw, suivi);
            }
            pw.println("</ul>");
        }
    }




    /**
     * Référence à une étape éditoriale pour le plan du projet.
    */
    class EtapeDuPlan implements ElementDuPlan {
        private String label;
        private String titre;

        /**
         * Accesseur
         * @return Le titre de l'étape ou du dossier.
        */
        public String getTitre() {
            return titre;
        }

        String getLabel() {
            return label;
        }

        /**
         * Mutateur pour le titre s'il correspond au label spécifié.
         * @param label Label d'une étape.
         * @param titre Titre de l'étape à placer dans le plan.
        */
        public void setTitreEtape(String label, String titre) {
            // A null label never matches. The comparison is case-sensitive.
            if (label != null && label.equals(this.label)) {
                this.titre = titre;
            }
        }

        EtapeDuPlan(Element el) {
            label = el.getAttribute("label");
            // The title stays null until setTitreEtape is given this label. Call it before
            // elementInter or afficherSommaire.
            titre = null;
        }

        /**
         * Fabrique le noeud utilisé pour la partie PLAN_EDC du
         * document intermédiaire.
         * @param doc_inter L'xml document du fichier intermédiaire.
         * @param suivi Suivi du projet d'édition: informe du droit d'accès et
         * de l'étape en cours.
         * @return L'élément XML ainsi créé.
        */
        public Element elementInter(Document doc_inter, SuiviEDC suivi) {
            Element el_etape = doc_inter.createElementNS(null, "ETAPE");
            el_etape.setAttributeNS(null, "label", label);
            el_etape.setAttributeNS(null, "titre", titre);
            // Only the step whose label equals the current one in suivi is marked "oui".
            el_etape.setAttributeNS(null, "active", label.equals(suivi.getLabelEtape()) ? "oui": "non");
            // This is the same authorisation test as afficherSommaire, so the intermediate
            // document and the HTML summary agree.
            el_etape.setAttributeNS(null, "lien", suivi.etapeAutorisee(label) ? "oui": "non");
            return el_etape;
        }

        /**
         * Place le titre de cette étape sous forme de lien (ou pas)
         * selon le suivi du projet.
         * @param pw Writer pour le flux sortant
         * @param suivi Suivi du projet d'édition
         */
        public void afficherSommaire(PrintWriter pw, SuiviEDC suivi) {
            // Only authorised steps become links. The label is passed as the label_etape parameter
            // of the MICA request.
            if (suivi.etapeAutorisee(label)) {
                pw.println("<li>"+"<a href=\"MICA?label_etape="+label+"\">"+OutilsXML.encoder(titre)+"</a></li>");
            } else {
                pw.println("<li>"+OutilsXML.encoder(titre)+"</li>");
            }
        }
    }
}
