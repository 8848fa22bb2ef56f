package pl.vallalia.imomobile.property;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Klasa przechowuje numeryczne identyfikatory typów oraz metody obsługi tych typów.
 *
 */
public class Type {
		
	/**
	 * IMO ids are numbered differently from the T_* order: object is 3 and local is 4, while among
	 * T_* types local comes before object.
	 */
	public static final int IMO_T_HOUSE = 0;
	public static final int IMO_T_FLAT = 1;
	public static final int IMO_T_PLOT = 2;
	public static final int IMO_T_OBJECT = 3;
	public static final int IMO_T_LOCAL = 4;
	
	/**
	 * Even values are sale and odd values are rent. These values index both the types array here
	 * and the subject array in Share.
	 */
	public static final int T_HOUSE_SALE = 0;
	public static final int T_HOUSE_RENT = 1;
	public static final int T_FLAT_SALE = 2;
	public static final int T_FLAT_RENT = 3;
	public static final int T_PLOT_SALE = 4;
	public static final int T_PLOT_RENT = 5;
	public static final int T_LOCAL_SALE = 6;
	public static final int T_LOCAL_RENT = 7;
	public static final int T_OBJECT_SALE = 8;
	public static final int T_OBJECT_RENT = 9;
	
	private final static String[] types = {
		"Domy sprzedaż",
		"Domy wynajem",
		"Mieszkania sprzedaż",
		"Mieszkania wynajem",
		"Działki sprzedaż",
		"Działki dzierżawa",
		"Lokale sprzedaż",
		"Lokale wynajem",
		"Obiekty sprzedaż",
		"Obiekty wynajem"
	};
	

	/**
	 * Zwraca nazwę typu.
	 * @param type_id numeryczny numer typu.
	 * @return Nazwa typu.
	 */
	public static String getTypeName(int type_id) {
		// A type_id outside 0 to 9 throws ArrayIndexOutOfBoundsException.
		return types[type_id];
	}
	
	public final static ArrayList<Integer> T_SALE_TYPE = new ArrayList<Integer>();
	static {
		// Order in this list does not matter. Only membership is used, so isSale is true exactly
		// for the five even sale types.
		T_SALE_TYPE.addAll(
			Arrays.asList(
				new Integer[]{
						T_FLAT_SALE,
						T_HOUSE_SALE,
						T_LOCAL_SALE,
						T_OBJECT_SALE,
						T_PLOT_SALE
				}
			)
		);
	}

	public static boolean isSale(int type) {
		return T_SALE_TYPE.contains(type);
	}
	
	/**
	 * Konwertuje wewnętrzny typ nieruchomości na typ IMO:
	 * 0 - dom, 1- mieszkanie, 2 - działka, 3 - obiekt, 4 - lokal.
	 *
	 * @param type wewnętrzny typ nieruchomości.
	 * @return Id typu IMO.
	 */
	public static int getImoType (int type) {
		switch (type) {
		case T_HOUSE_SALE:
		case T_HOUSE_RENT:
			return IMO_T_HOUSE;
		
		case T_FLAT_SALE:
		case T_FLAT_RENT:
			return IMO_T_FLAT;
			
		case T_PLOT_SALE:
		case T_PLOT_RENT:
			return IMO_T_PLOT;
			
		case T_LOCAL_SALE:
		case T_LOCAL_RENT:
			return IMO_T_LOCAL;
			
		case T_OBJECT_SALE:
		case T_OBJECT_RENT:
			return IMO_T_OBJECT;
			
		// Any value outside 0 to 9 ends here.
		default: throw new IllegalArgumentException("Brak typu");
		}
	}
}
