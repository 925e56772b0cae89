package polar;

import java.io.Serializable;

// A polar dip: a TWA range (twaUp..twaDown) where sailing twaUp and twaDown alternately (hopping)
// makes more progress than sailing straight. tws knots, twa degrees (deepest point of the dip),
// twaUp/twaDown radians (positive), sogUp/sogDown m/s.
public class polarDip implements Serializable {
	private static final long serialVersionUID = 1L;

	public double tws, twa, twaUp, twaDown, sogUp, sogDown;
}
