import java.io.IOException;
import java.util.Iterator;

public interface AccesBD
/* : Opérations publiques d'accès à la base de données de séquences (voir BDSequences). */
{
  void lier(String F_in) throws IOException;
  Iterator<Sequence> itérateur();
  Sequence lire(int i);
  int taille();
  boolean estVide();
}
