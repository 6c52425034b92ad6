import java.io.Serializable;

public class Sequence implements Serializable
/* : Une séquence biologique, telle qu'une ligne du fichier csv la décrit :
 *   nom,type,accession,espece,longueur.
 *   Ses champs sont des types de java.lang, seuls admis par le filtre de lier.
*/
{
  private String nom;
  private Character type;
  private String accession;
  private String espece;
  private Integer longueur;

  public Sequence(String nom, Character type, String accession, String espece, Integer longueur)
  {
      this.nom = nom;
      this.type = type;
      this.accession = accession;
      this.espece = espece;
      this.longueur = longueur;
  }

  public String afficher()
  /* : Retourne les cinq champs de la séquence sur une ligne. */
  {
      return nom + ", " + type + ", " + accession + ", " + espece + ", " + longueur;
  }
}
