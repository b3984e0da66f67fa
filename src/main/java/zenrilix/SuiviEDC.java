/*
 * Holds one learner's progress through one case study and converts it to and from a SUIVI_EDC DOM
 * element. The step and section labels mark the current position. One table of named double values
 * holds both the exercise variables and the passed steps: etapeTerminee writes to it and
 * etapeAutorisee reads from it. The Element constructor reads back what ajouterDOM writes, so
 * attribute names and the "oui"/"non" encoding must stay matched in both places.
 */
package zenrilix;

import java.util.Hashtable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Suivi d'une étude de cas par un apprenant: étape et section
 * courantes, fin de l'étude et valeurs des variables.
 * Une étape passée a sa variable (nommée comme l'étape) à 1.
*/
public class SuiviEDC {

    private String label_edc;
    private String label_etape;
    private String label_section;
    private boolean terminee;
    /**
     * Hashtable refuses null keys and null values. Its iteration order, and so the order of the
     * VARIABLE children, is not insertion order.
     */
    private Hashtable<String, Double> variables; // nom -> valeur

    /**
     * Constructeur d'un nouveau suivi, sans étape courante.
     * @param label_edc Label de l'étude de cas suivie
    */
    public SuiviEDC(String label_edc) {
        this.label_edc = label_edc;
        terminee = false;
        variables = new Hashtable<String, Double>();
    }

    /**
     * Constructeur depuis l'élément SUIVI_EDC écrit par ajouterDOM.
     * @param el Elément DOM SUIVI_EDC
    */
    public SuiviEDC(Element el) {
        this(el.getAttribute("edc"));
        // Un attribut absent correspond à un label null.
        if (el.hasAttribute("etape")) {
            label_etape = el.getAttribute("etape");
        }
        if (el.hasAttribute("section")) {
            label_section = el.getAttribute("section");
        }
        // A missing terminee attribute reads as the empty string, so the study counts as not
        // finished.
        terminee = "oui".equals(el.getAttribute("terminee"));
        for (Element ev : OutilsXML.enfants(el, "VARIABLE")) {
            // Values written by Double.toString in ajouterDOM parse back to the same double; a
            // malformed value throws NumberFormatException.
            variables.put(ev.getAttribute("nom"), Double.valueOf(ev.getAttribute("valeur")));
        }
    }

    /**
     * Ajoute l'élément SUIVI_EDC, avec un enfant VARIABLE par variable.
     * @param parent Elément UTILISATEUR
    */
    public void ajouterDOM(Element parent) {
        Document doc = parent.getOwnerDocument();
        Element el = doc.createElementNS(null, "SUIVI_EDC");
        el.setAttributeNS(null, "edc", label_edc);
        if (label_etape != null) {
            el.setAttributeNS(null, "etape", label_etape);
        }
        if (label_section != null) {
            el.setAttributeNS(null, "section", label_section);
        }
        el.setAttributeNS(null, "terminee", terminee ? "oui" : "non");
        for (Map.Entry<String, Double> variable : variables.entrySet()) {
            Element ev = doc.createElementNS(null, "VARIABLE");
            ev.setAttributeNS(null, "nom", variable.getKey());
            ev.setAttributeNS(null, "valeur", variable.getValue().toString());
            el.appendChild(ev);
        }
        parent.appendChild(el);
    }

    /**
     * @return La valeur de la variable, 0 si elle n'a jamais été définie.
    */
    public double getValeurVariable(String nom) {
        // A variable set to 0 and one never set both give 0 here; variableDefinie tells them
        // apart.
        Double valeur = variables.get(nom);
        if (valeur == null) {
            return 0;
        }
        return valeur.doubleValue();
    }

    public void setValeurVariable(String nom, Double valeur) {
        variables.put(nom, valeur);
    }

    public boolean variableDefinie(String nom) {
        return variables.containsKey(nom);
    }

    /**
     * Marque l'étape courante comme passée.
    */
    public void etapeTerminee() {
        // Records whatever label is current, so this must be called before setLabelEtape moves on
        // to the next step.
        variables.put(label_etape, 1.0);
    }

    /**
     * @return Vrai pour l'étape courante et pour les étapes déjà passées.
    */
    public boolean etapeAutorisee(String label) {
        // Example: the current step is quiz and intro was marked passed; "intro" is allowed
        // through its variable, while "bilan" is refused because its variable reads 0. Any
        // variable named like a step and set to exactly 1.0 counts the same way.
        return label.equals(label_etape) || getValeurVariable(label) == 1.0;
    }

    public void setTerminee() {
        terminee = true;
    }

    public boolean terminee() {
        return terminee;
    }

    public String getLabelEDC() {
        return label_edc;
    }

    public String getLabelEtape() {
        return label_etape;
    }

    public void setLabelEtape(String label_etape) {
        this.label_etape = label_etape;
    }

    public String getLabelSection() {
        return label_section;
    }

    public void setLabelSection(String label_section) {
        this.label_section = label_section;
    }
}
