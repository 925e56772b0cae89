package polar;

import java.io.Serializable;

// Per TWS of the polar (knots): TWA (degrees) and VMG (knots) of best VMG up and down wind,
// TWA and speed (knots) of the top speed.
public class maxVMG implements Serializable {
	private static final long serialVersionUID = 1L;

	public double[] tws_kts, twaMaxUp, vmgMaxUp, twaMaxDown, vmgMaxDown, twaMaxSPD, maxSPD;
}
