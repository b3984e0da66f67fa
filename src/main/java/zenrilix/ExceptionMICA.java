package zenrilix;

/**
 * Exception levée par le serveur MICA
 */
public class ExceptionMICA extends Exception {

    /**
     * When set, it prefixes both message getters, as in "methode: message".
     */
    private String methode = null;
    // true si l'exception est causée par une erreur de l'utilisateur (erreur dans l'édc, ...)
    private boolean erreur_utilisateur = false;

    /**
     * Construction d'une exception non liée à une autre exception
     * @param message Chaine détaillant l'exception
     */
    public ExceptionMICA(String message) {
        super(message);
    }

    /**
     * Construction d'une exception non liée à une autre exception
     * @param message Chaine détaillant l'exception
     * @param erreur_utilisateur true si l'exception est due à une erreur de l'utilisateur (faux par défaut)
     */
    public ExceptionMICA(String message, boolean erreur_utilisateur) {
        super(message);
        this.erreur_utilisateur = erreur_utilisateur;
    }

    /**
     * Création d'une nouvelle exception MICA, liée à une autre exception.
     * Cette exception réutilise la description de l'exception d'origine
     * @param ex Exception d'origine
     */
    public ExceptionMICA(Exception ex) {
        // Throwable(Throwable) takes cause.toString() as the message, so the message starts with
        // the class name of the cause.
        super(ex);
    }

    /**
     * Création d'une nouvelle exception MICA, liée à une autre exception,
     * et qui précise également la méthode en cause.
     * Cette exception réutilise la description de l'exception d'origine
     * @param methode Chaîne définissant la méthode dans laquelle se trouve l'erreur
     * @param ex Exception d'origine
     */
    public ExceptionMICA(String methode, Exception ex) {
        super(ex);
        this.methode = methode;
    }

    /**
     * Création d'une nouvelle exception MICA, liée à une autre exception,
     * et qui précise également la méthode en cause.
     * Cette exception réutilise la description de l'exception d'origine
     * @param methode Chaîne définissant la méthode dans laquelle se trouve l'erreur
     * @param ex Exception d'origine
     * @param erreur_utilisateur true si l'exception est due à une erreur de l'utilisateur (faux par défaut)
     */
    public ExceptionMICA(String methode, Exception ex, boolean erreur_utilisateur) {
        super(ex);
        this.methode = methode;
        this.erreur_utilisateur = erreur_utilisateur;
    }

    @Override
    public String getMessage() {
        // Example: method "lectureDocumentXML" with an IOException cause gives
        // "lectureDocumentXML: java.io.IOException: ...".
        if (methode == null)
            return super.getMessage();
        else return methode + ": " + super.getMessage();
    }

    @Override
    public String getLocalizedMessage() {
        if (methode == null)
            return super.getLocalizedMessage();
        else return methode + ": " + super.getMessage();
    }

    /**
     * Retourne true si l'exception est due à une erreur de l'utilisateur
     * et non à une cause externe
     * @return true si l'exception est due à une erreur de l'utilisateur
     */
    public boolean erreurUtilisateur() {
        // This is false unless a constructor taking the flag set it.
        return erreur_utilisateur;
    }
}
