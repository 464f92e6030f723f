package com.alvatia.alvatia.ui.timeline;

public class Spline {

	public static class Knot {
		public final float pointX;
		public final float pointY;

		public Knot(float pointX, float pointY) {
			this.pointX = pointX;
			this.pointY = pointY;
		}
	}

	/**
	 * Computes the control points of several bézier curves in sequence so that they form a
	 * continuous and smooth curve (including first derivatives).
	 * 
	 * @param knots
	 *            Reference points;
	 * @return [2][n] representing an array of Control Points. C1 = [0][i] C2 = [1][i]. Naturally, n = length(knots) - 1.
	 * @throws IllegalArgumentException
	 *             If less then 2 points are supplied.
	 */
	public static Knot[][] computeControlPoints(Knot[] knots) {
		if (knots == null || knots.length < 2) {
			throw new IllegalArgumentException("At least two knot points are required");
		}

		// n knots minus one gives the number of curve segments.
		int n = knots.length - 1;
		float[] firstControlY;
		Knot[] c1 = new Knot[n];
		Knot[] c2 = new Knot[n];

		// With one segment, the control points lie at one and two thirds of the line. Example:
		// (0,0) to (3,3) gives C1 (1,1) and C2 (2,2).
		if (n == 1) {
			// Very special case (n = 1)

			c1[0] = new Knot((2 * knots[0].pointX + knots[1].pointX) / 3, (2 * knots[0].pointY + knots[1].pointY) / 3); // Computes C1
			c2[0] = new Knot(
					c1[0].pointX * 2 - knots[0].pointX, c1[0].pointY * 2 - knots[0].pointY);
		} else {
			// Normal case (n >= 2)
			float[] r = new float[n];
			float[] firstControlX;

			// x coordinates of the first control points
			// Computes the Rhs vector (r)
			for (int i = 1; i < n - 1; i++) {
				// The right-hand side must match the diagonal used in solveTridiagonal (2 first, 4
				// inside, 3.5 last). Changing one requires changing the other.
				r[i] = 4 * knots[i].pointX + 2 * knots[i + 1].pointX;
			}
			r[0] = knots[0].pointX + 2 * knots[1].pointX;
			r[n - 1] = (8 * knots[n - 1].pointX + knots[n].pointX) / 2.0f;

			firstControlX = solveTridiagonal(r); // Gets Px (1st ctrlPt)

			// y coordinates of the first control points
			for (int i = 1; i < n - 1; i++) {
				r[i] = 4 * knots[i].pointY + 2 * knots[i + 1].pointY;
			}
			r[0] = knots[0].pointY + 2 * knots[1].pointY;
			r[n - 1] = (8 * knots[n - 1].pointY + knots[n].pointY) / 2.0f;

			// r is reused for y. The x result survives because the solver returns a new array.
			firstControlY = solveTridiagonal(r); // Gets Py (1st ctrlPt)

			for (int i = 0; i < n; i++) {
				c1[i] = new Knot(firstControlX[i], firstControlY[i]); // First control point

				if (i < n - 1) {
					// Mirroring the next C1 about the shared knot keeps the first derivative
					// continuous there.
					c2[i] = new Knot(2 * knots[i + 1].pointX - firstControlX[i + 1], // Second control point
							2 * knots[i + 1].pointY - firstControlY[i + 1]);
				} else {
					// The last C2 is the midpoint of the end knot and the last C1.
					c2[i] = new Knot((knots[n].pointX + firstControlX[n - 1]) / 2.0f, (knots[n].pointY + firstControlY[n - 1]) / 2.0f);
				}
			}

		}

		return new Knot[][] { c1, c2 };
	}

	/**
	 * Forward elimination and back substitution for sub- and super-diagonals of 1. Expects at
	 * least two rows, and r is not modified.
	 */
	private static float[] solveTridiagonal(float[] r) {
        int n = r.length;
		float[] tmp = new float[n];
		float b = 2.0f;
		float[] x = new float[n];
		x[0] = r[0] / b;
		for (int i = 1; i < n; i++) // Decomposition and forward substitution.
		{
			tmp[i] = 1 / b;
			b = (i < n - 1 ? 4.0f : 3.5f) - tmp[i];
			x[i] = (r[i] - x[i - 1]) / b;
		}
		for (int i = 1; i < n; i++) {
			x[n - i - 1] -= tmp[n - i] * x[n - i]; // Backsubstitution.
        }

        return x;
    }

}
