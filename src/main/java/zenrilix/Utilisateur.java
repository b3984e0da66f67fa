/*
 * Represents one account, with its role, its validation and closure flags and its case-study
 * progress records, and converts it to and from an UTILISATEUR element. The password is turned
 * into a salted SHA-256 digest at construction. verifierPassword compares by recomputing that
 * digest with the salt it is given, so the same salt must be passed both times. The Element
 * constructor reads what ajouterDOM writes, and each SUIVI_EDC child is handled by SuiviEDC in
 * both directions.
 */
package zenrilix;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilisateur du système: un compte, avec ses suivis d'études de cas.
 * Le mot de passe n'est jamais conservé en clair: seule son empreinte
 * SHA-256 (grain de sel + mot de passe, en Base64) est gardée.
*/
public class Utilisateur {

    private String username;
    /**
     * Base64 text of the digest, stored unchanged in the motdepasse attribute.
     */
    private String empreinte_motdepasse;
    private String type; // "administrateur" ou "apprenant"
    private String nom;
    private String prenom;
    private String email;
    private boolean valide;
    private boolean ferme;
    private ArrayList<SuiviEDC> suivis; // dans l'ordre où ils ont été commencés


    /**
     * Constructeur d'un nouveau compte, ni validé ni fermé.
     * @exception ExceptionMICA si l'empreinte du mot de passe ne peut être calculée
    */
    public Utilisateur(String username,
                       String password,
                       String type,
                       String nom,
                       String prenom,
                       String email,
                       String salt) throws ExceptionMICA {
        this.username = username;
        this.empreinte_motdepasse = empreinte(password, salt);
        this.type = type;
        this.nom = nom;
        this.prenom = prenom;
        this.email = email;
        valide = false;
        ferme = false;
        suivis = new ArrayList<SuiviEDC>();
    }

    /**
     * Constructeur depuis l'élément UTILISATEUR écrit par ajouterDOM.
     * @param el Elément DOM UTILISATEUR
    */
    public Utilisateur(Element el) {
        username = el.getAttribute("username");
        // No hashing happens on load, so the attribute must already hold a value produced by
        // empreinte.
        empreinte_motdepasse = el.getAttribute("motdepasse");
        type = el.getAttribute("type");
        nom = el.getAttribute("nom");
        prenom = el.getAttribute("prenom");
        email = el.getAttribute("email");
        // Any value other than "oui", a missing attribute included, reads as false.
        valide = "oui".equals(el.getAttribute("valide"));
        ferme = "oui".equals(el.getAttribute("ferme"));
        suivis = new ArrayList<SuiviEDC>();
        for (Element es : OutilsXML.enfants(el, "SUIVI_EDC")) {
            // Children are read in document order, which is the list order ajouterDOM wrote, so
            // the suivis keep their start order across a save and a reload.
            suivis.add(new SuiviEDC(es));
        }
    }

    /**
     * Ajoute l'élément UTILISATEUR, avec un enfant par suivi.
     * @param parent Elément UTILISATEURS
    */
    public void ajouterDOM(Element parent) {
        Document doc = parent.getOwnerDocument();
        Element el = doc.createElementNS(null, "UTILISATEUR");
        el.setAttributeNS(null, "username", username);
        el.setAttributeNS(null, "motdepasse", empreinte_motdepasse);
        el.setAttributeNS(null, "type", type);
        el.setAttributeNS(null, "nom", nom);
        el.setAttributeNS(null, "prenom", prenom);
        el.setAttributeNS(null, "email", email);
        el.setAttributeNS(null, "valide", valide ? "oui" : "non");
        el.setAttributeNS(null, "ferme", ferme ? "oui" : "non");
        for (SuiviEDC suivi : suivis) {
            suivi.ajouterDOM(el);
        }
        parent.appendChild(el);
    }

    /**
     * Empreinte SHA-256 du grain de sel suivi du mot de passe, encodée en Base64.
    */
    private static String empreinte(String motdepasse, String salt) throws ExceptionMICA {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt comes first and the UTF-8 bytes are hashed, so the same password with a
            // different salt gives a different digest.
            byte[] octets = md.digest((salt + motdepasse).getBytes(StandardCharsets.UTF_8));
            StringWriter sw = new StringWriter();
            EncodeurBase64 encodeur = new EncodeurBase64(sw);
            encodeur.write(octets);
            // The text is taken only after close, so anything the encoder writes when closing is
            // included.
            encodeur.close();
            return sw.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new ExceptionMICA("empreinte", ex);
        } catch (IOException ex) {
            throw new ExceptionMICA("empreinte", ex);
        }
    }

    /**
     * Vérifie un mot de passe en recalculant son empreinte.
     * @return Vrai si le mot de passe est le bon.
     * @exception ExceptionMICA si l'empreinte ne peut être calculée
    */
    public boolean verifierPassword(String motdepasse, String salt) throws ExceptionMICA {
        // Compares the two Base64 texts; a wrong salt fails exactly as a wrong password does.
        return empreinte(motdepasse, salt).equals(empreinte_motdepasse);
    }

    public boolean valide() {
        return valide;
    }

    public boolean ferme() {
        return ferme;
    }

    public void setValide(boolean valide) {
        this.valide = valide;
    }

    public void setFerme(boolean ferme) {
        this.ferme = ferme;
    }

    public boolean estAdministrateur() {
        // Any type other than exactly "administrateur" counts as a learner here.
        return "administrateur".equals(type);
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getEmail() {
        return email;
    }

    public ArrayList<SuiviEDC> getSuivis() {
        // Returns the internal list itself, so changes made through it are written by the next
        // ajouterDOM.
        return suivis;
    }

    /**
     * Commence le suivi d'une étude de cas.
     * @param label_edc Label de l'étude de cas
     * @return Le nouveau suivi, ajouté à la fin de la liste
    */
    public SuiviEDC nouveauSuivi(String label_edc) {
        SuiviEDC suivi = new SuiviEDC(label_edc);
        // No existing suivi for the same study is looked up, so one study can be followed several
        // times.
        suivis.add(suivi);
        return suivi;
    }
}
