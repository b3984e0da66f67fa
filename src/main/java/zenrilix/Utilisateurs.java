package zenrilix;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilisateurs du système (les personnes en capacité de
 * se connecter).
*/
public class Utilisateurs {

    private ArrayList<Utilisateur> liste;
    private File f_xml;


    /**
     * Constructeur on spécifie le fichier XML sauvegardant
     * la liste des utilisateurs.
     * @param f Le fichier XML des utilisateurs (par exemple
     * /users/utilisateurs.xml)
     * @exception ExceptionMICA
    */
    public Utilisateurs(File f) throws ExceptionMICA {
        f_xml = f;
        liste = new ArrayList<Utilisateur>();
        // A missing file is not an error. The list starts empty, and the first save creates the
        // file.
        if (f.exists()) {
            // Le fichier existe:
            //  1. Ouverture
            Document doc = OutilsXML.lectureDocumentXML(f_xml);
            if (doc == null) {
                throw new ExceptionMICA("Erreur à l'ouverture du fichier d'utilisateurs");
            }
            Element racine = doc.getDocumentElement();
            //  2. Vérification
            if (!"UTILISATEURS".equals(racine.getLocalName())) {
                throw new ExceptionMICA("Mauvais élément racine pour les utilisateurs: "+racine.getLocalName());
            }
            //  3. Parcours de la liste des utilisateurs
            ArrayList<Element> elements_utilisateurs = OutilsXML.enfants(racine, "UTILISATEUR");
            for (Element eu: elements_utilisateurs) {
                liste.add(new Utilisateur(eu));
            }
        }
    }

    /**
     * Indique si la liste des utilisateurs est vide.
     *
     * @return Vrai si aucun utilisateur n'est enregistré.
    */
    public boolean aucunUtilisateur() {
        return (liste.size()==0);
    }

    /**
     * Enregistre la liste des utilisateurs.
     * @exception ExceptionMICA
    */
    public void enregistrer() throws ExceptionMICA {
        // The whole file is rewritten from the in-memory list. Changes made to the file since
        // loading are replaced.
        Document doc = OutilsXML.nouveauDocumentDOM();
        Element racine = doc.createElementNS(null, "UTILISATEURS");
        for (Utilisateur u: liste) {
            u.ajouterDOM(racine);
        }
        doc.appendChild(racine);
        OutilsXML.ecrireDocumentXML(doc, f_xml);
    }

    /**
     * Crée un utilisateur, l'ajoute à la liste et enregistre celle-ci.
    */
    public Utilisateur nouvelUtilisateur(String username,
                                         String password,
                                         String type,
                                         String nom,
                                         String prenom,
                                         String email,
                                         String salt) throws ExceptionMICA {
        // The username is not checked against existing entries. getUtilisateur returns the first
        // match, so a later duplicate is never found.
        Utilisateur u = new Utilisateur(username, password, type, nom, prenom, email, salt);
        liste.add(u);
        // If saving fails, the user stays in the in-memory list although it was not written.
        enregistrer();
        return u;
    }


    /**
     * Trouve un utilisateur grâce à son login.
     * @param username Le login de l'utilisateur recherché.
     * @return Dans la liste, l'utilisateur correspondant
     * au login recherché.
    */
    public Utilisateur getUtilisateur(String username) {
        // A null login never matches any user.
        if (username == null) {
            return null;
        }
        for (Utilisateur u : liste) {
            if (username.equals(u.getUsername())) {
                return u;
            }
        }
        return null;
    }

    /**
     * Liste les utilisateurs selon leur statut.
     * @bValide: null -> pas de validation demandée
     *           Boolean.TRUE -> validé
     *           Boolean.FALSE -> non validé
     * @bFerme: null -> pas de fermeture demandée
     *          Boolean.TRUE -> fermé
     *          Boolean.FALSE -> non fermé
    */
    public ArrayList<Utilisateur> selectionUtilisateurs(Boolean bValide, Boolean bFerme) {
        ArrayList<Utilisateur> l = new ArrayList<Utilisateur>();
        for (Utilisateur u : liste) {
            // A null filter ignores that criterion, and non-null filters must all hold. For
            // example, (TRUE, FALSE) keeps validated users that are not closed.
            if ((bValide != null && u.valide() != bValide.booleanValue()) ||
                (bFerme != null && u.ferme() != bFerme.booleanValue())) {
                continue;
            }
            l.add(u);
        }
        return l;
    }

    public void valider(Utilisateur u) throws ExceptionMICA {
        // Every status change is saved at once. If the save throws, the in-memory change is
        // already applied.
        u.setValide(true);
        enregistrer();
    }

    public void fermer(Utilisateur u) throws ExceptionMICA {
        u.setFerme(true);
        enregistrer();
    }

    public void rouvrir(Utilisateur u) throws ExceptionMICA {
        u.setFerme(false);
        enregistrer();
    }

    public void supprimer(Utilisateur u) throws ExceptionMICA {
        liste.remove(u);
        enregistrer();
    }
}
