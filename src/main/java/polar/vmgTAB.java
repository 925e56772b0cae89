package polar;

import java.io.Serializable;
import java.util.ArrayList;

// Polar dips per TWS of the polar
public class vmgTAB implements Serializable {
	private static final long serialVersionUID = 1L;

	public int[] nDips;
	public ArrayList<ArrayList<polarDip>> polarDipArray = new ArrayList<ArrayList<polarDip>>();
}
