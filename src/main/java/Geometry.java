/**
 * Supplies integer-degree trigonometry in 16.16 fixed point, an incremental line stepper, and the
 * two tables that lay out the animated background triangles. sin folds any angle into 0..360 and
 * reads a quarter-wave table, and cos is sin shifted by 90 degrees. setLine and stepLine share
 * static state, so one line is walked at a time: setLine must come first, and each stepLine call
 * continues from where the last one stopped. primaryElements and secondaryElements pass a table to
 * buildElements, which turns each row into a BackgroundElement with its arc centre, radius, base
 * and optional decoration.
 */
public final class Geometry {
	// sine of 0..90 degrees in 16.16 fixed point
	public static final int[] SIN_TABLE = { 0, 1144, 2287, 3430, 4572, 5712,
			6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742, 15855, 16962,
			18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656,
			27697, 28729, 29753, 30767, 31772, 32768, 33754, 34729, 35693,
			36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
			44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931,
			51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756,
			57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
			61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104,
			64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
			65496, 65526, 65536 };
	private static int startX;
	private static int startY;
	private static int endX;
	private static int endY;
	private static int dx;
	private static int dy;
	private static int error;
	private static int currentX;
	private static int currentY;

	/**
	 * Returns 65536 for 1.0. Negative angles are raised by whole turns, so -15 becomes 345 and
	 * -360 becomes 360. Angles above 360 are lowered, so 450 becomes 90 and 720 becomes 0.
	 */
	public static int sin(int degrees) {
		if (degrees < 0) {
			degrees += (Math.abs(degrees / 360) + 1) * 360;
		} else if (degrees > 360) {
			degrees -= 360 * (degrees / 360);
		}
		// Each quadrant maps back into the 0..90 table using symmetry. For 120 it reads index 60,
		// and for 345 it reads index 15 and negates it.
		if (degrees < 91)
			return SIN_TABLE[degrees];
		if (degrees < 181)
			return SIN_TABLE[(180 - degrees)];
		if (degrees < 271)
			return -SIN_TABLE[(degrees - 180)];
		if (degrees < 361) {
			return -SIN_TABLE[(360 - degrees)];
		}
		return 0;
	}

	/**
	 * Example: cos(0) is sin(90), which is 65536.
	 */
	public static int cos(int degrees) {
		return sin(90 + degrees);
	}

	/**
	 * Stores the endpoints and the absolute deltas, and restarts the error term and the current
	 * point at the start.
	 */
	public static void setLine(int x1, int y1, int x2, int y2) {
		startX = x1;
		startY = y1;
		endX = x2;
		endY = y2;
		dx = Math.abs(x2 - x1);
		dy = Math.abs(y2 - y1);
		error = 0;
		currentX = startX;
		currentY = startY;
	}

	// Bresenham walk along the line set by setLine
	public static int[] stepLine(int steps) {
		// Each step moves one pixel along the longer axis and adds the shorter delta to error.
		// When error reaches the longer delta, the other coordinate moves one and error drops by
		// that delta. From (0,0) to (4,2): step 1 reaches x 1 with error 2, step 2 reaches x 2
		// with error 4, which moves y to 1 and resets error to 0.
		int dxStep = 0;
		int dyStep = 0;
		for (int i = 0; i < steps; i++) {
			if (dy >= dx) {
				dyStep += (startY < endY ? 1 : -1);
				error += dx;
				if (dx > 0 && error >= dy) {
					error -= dy;
					dxStep += (startX < endX ? 1 : -1);
				}
			} else {
				dxStep += (startX < endX ? 1 : -1);
				error += dy;
				if (error >= dx) {
					error -= dx;
					dyStep += (startY < endY ? 1 : -1);
				}
			}
		}
		// The moves are summed first and applied once, and a new array holding the point is
		// returned. Nothing stops the walk at the end point, and zero or negative steps return the
		// current point unchanged.
		currentX += dxStep;
		currentY += dyStep;

		return new int[] { currentX, currentY };
	}

	/**
	 * Row columns, as buildElements reads them: orientation, layer, base midpoint x and y, apex
	 * reach, how far the arc centre sits beyond the base, half base width, end angle, start angle,
	 * period, and decoration type (0 for none). Orientation 1 rows sit on the top edge with angles
	 * near 270, so apexes point down. Orientation 2 rows sit on the bottom edge with angles near
	 * 90, so apexes point up. The screen-size expressions are evaluated once, when Geometry is
	 * initialized.
	 */
	private static final int[][] primaryLayout = { { 1, 1,
			GameScreen.screenWidth / 3, 0, GameScreen.screenHeight / 7,
			GameScreen.screenHeight * 10 / 36, GameScreen.screenWidth / 29,
			245, 260, 35, 0 }, { 1, 1, GameScreen.screenWidth / 3 + 2
			* GameScreen.screenWidth / 29, 0, GameScreen.screenHeight * 10 / 36,
			GameScreen.screenHeight * 10 / 36, GameScreen.screenWidth / 35, 250,
			275, 35, 2 }, { 1, 1, GameScreen.screenWidth / 3 + 2
			* GameScreen.screenWidth / 29 + 2 * GameScreen.screenWidth / 35, 0,
			GameScreen.screenHeight * 10 / 44, GameScreen.screenHeight / 7,
			GameScreen.screenWidth / 29, 265, 295, 35, 1 }, { 1, 1,
			GameScreen.screenWidth / 3 + 2 * GameScreen.screenWidth / 29 + 2
					* GameScreen.screenWidth / 35 + 2
					* GameScreen.screenWidth / 29, 0,
			GameScreen.screenHeight / 11, GameScreen.screenHeight / 22,
			GameScreen.screenWidth / 35, 295, 310, 35, 0 }, { 2, 1,
			GameScreen.screenWidth * 3 / 4 - GameScreen.screenWidth * 10 / 117,
			GameScreen.screenHeight, GameScreen.screenHeight * 10 / 146,
			GameScreen.screenHeight * 10 / 73, GameScreen.screenWidth / 35, 95,
			115, 20, 0 }, { 2, 1, GameScreen.screenWidth * 3 / 4
			- GameScreen.screenWidth / 44, GameScreen.screenHeight,
			GameScreen.screenHeight * 10 / 48, GameScreen.screenHeight * 10 / 55,
			GameScreen.screenWidth / 29, 90, 110, 20, 2 }, { 2, 1,
			GameScreen.screenWidth * 3 / 4 + GameScreen.screenWidth * 10 / 195,
			GameScreen.screenHeight, GameScreen.screenHeight * 10 / 31,
			GameScreen.screenHeight * 10 / 34, GameScreen.screenWidth / 31, 80,
			95, 20, 1 }, { 2, 1, GameScreen.screenWidth * 3 / 4
			+ GameScreen.screenWidth * 10 / 88, GameScreen.screenHeight,
			GameScreen.screenHeight / 22, GameScreen.screenHeight / 11,
			GameScreen.screenWidth / 35, 70, 80, 20, 0 }, { 2, 1,
			GameScreen.screenWidth / 4 - GameScreen.screenWidth / 35,
			GameScreen.screenHeight, GameScreen.screenHeight * 10 / 55,
			GameScreen.screenHeight * 10 / 55, GameScreen.screenWidth / 35, 90,
			110, 25, 0 }, { 2, 1, GameScreen.screenWidth / 4
			+ GameScreen.screenWidth / 35, GameScreen.screenHeight,
			GameScreen.screenHeight / 4, GameScreen.screenHeight * 10 / 31,
			GameScreen.screenWidth / 35, 85, 95, 25, 1 }, { 2, 1,
			GameScreen.screenWidth / 4 + GameScreen.screenWidth * 10 / 103,
			GameScreen.screenHeight, GameScreen.screenHeight * 10 / 63,
			GameScreen.screenHeight * 10 / 31, GameScreen.screenWidth / 31, 70,
			85, 25, 0 }, { 2, 2, GameScreen.screenWidth * 3 / 4
			- GameScreen.screenWidth * 10 / 293, GameScreen.screenHeight,
			GameScreen.screenHeight / 11, GameScreen.screenHeight * 10 / 55,
			GameScreen.screenWidth / 44, 95, 100, 20, 2 }, { 2, 2,
			GameScreen.screenWidth * 3 / 4 + GameScreen.screenWidth * 10 / 293,
			GameScreen.screenHeight, GameScreen.screenHeight * 10 / 55,
			GameScreen.screenHeight * 10 / 36, GameScreen.screenWidth / 44, 85,
			90, 20, 1 }, { 2, 2, GameScreen.screenWidth * 3 / 4
			+ GameScreen.screenWidth * 10 / 97, GameScreen.screenHeight,
			GameScreen.screenHeight / 7, GameScreen.screenHeight * 10 / 36,
			GameScreen.screenWidth / 44, 80, 85, 20, 0 }, { 2, 2,
			GameScreen.screenWidth / 4 - GameScreen.screenWidth / 22,
			GameScreen.screenHeight, GameScreen.screenHeight / 11,
			GameScreen.screenHeight * 10 / 55, GameScreen.screenWidth / 44, 95,
			100, 25, 0 }, { 2, 2, GameScreen.screenWidth / 4
			+ GameScreen.screenWidth / 44, GameScreen.screenHeight,
			GameScreen.screenHeight / 7, GameScreen.screenHeight * 10 / 55,
			GameScreen.screenWidth / 44, 85, 90, 25, 2 }, { 2, 2,
			GameScreen.screenWidth / 4 + GameScreen.screenWidth * 10 / 126,
			GameScreen.screenHeight, GameScreen.screenHeight * 10 / 88,
			GameScreen.screenHeight * 10 / 48, GameScreen.screenWidth / 44, 75,
			82, 25, 0 } };

	/**
	 * Uses the same columns. Orientation 4 rows sit on the right edge with angles near 180, so
	 * apexes point left. Orientation 3 rows sit on the left edge with angles near 0, so apexes
	 * point right. Here both edge orientations have vertical bases.
	 */
	private static final int[][] secondaryLayout = {
			{
					4,
					1,
					GameScreen.screenWidth,
					GameScreen.screenHeight / 3,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth * 10 / 58,
					GameScreen.screenHeight * 10 / 366,
					140,
					155,
					40,
					0 },
			{
					4,
					1,
					GameScreen.screenWidth,
					GameScreen.screenHeight / 3 + GameScreen.screenHeight / 22,
					GameScreen.screenWidth * 10 / 44,
					GameScreen.screenWidth * 10 / 29,
					GameScreen.screenHeight / 44,
					155,
					175,
					40,
					2 },
			{
					4,
					1,
					GameScreen.screenWidth,
					GameScreen.screenHeight / 3 + GameScreen.screenHeight / 10,
					GameScreen.screenWidth * 10 / 35,
					GameScreen.screenWidth * 10 / 25,
					GameScreen.screenHeight / 44,
					165,
					190,
					40,
					0 },
			{
					4,
					1,
					GameScreen.screenWidth,
					GameScreen.screenHeight / 3 + GameScreen.screenHeight * 10 / 68,
					GameScreen.screenWidth * 10 / 29,
					GameScreen.screenWidth * 10 / 22,
					GameScreen.screenHeight * 10 / 366,
					180,
					200,
					40,
					1 },
			{
					4,
					1,
					GameScreen.screenWidth,
					GameScreen.screenHeight / 3 + GameScreen.screenHeight * 10 / 52,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenHeight / 55,
					200,
					215,
					40,
					0 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight / 4 - GameScreen.screenHeight * 10 / 146,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth * 10 / 352,
					20,
					35,
					30,
					0 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight / 4 - GameScreen.screenHeight / 44,
					GameScreen.screenWidth * 10 / 29,
					GameScreen.screenWidth * 10 / 44,
					GameScreen.screenWidth * 10 / 352,
					5,
					25,
					30,
					0 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight / 4 + GameScreen.screenHeight / 44,
					GameScreen.screenWidth * 10 / 44,
					GameScreen.screenWidth * 10 / 58,
					GameScreen.screenWidth * 10 / 352,
					-15,
					15,
					30,
					2 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight / 4 + GameScreen.screenHeight * 10 / 146,
					GameScreen.screenWidth * 10 / 29,
					GameScreen.screenWidth * 10 / 22,
					GameScreen.screenWidth * 10 / 352,
					-20,
					0,
					30,
					1 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight / 4 + GameScreen.screenHeight * 10 / 88,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth * 10 / 176,
					GameScreen.screenWidth * 10 / 352,
					-40,
					-25,
					30,
					0 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight * 3 / 4 - GameScreen.screenHeight / 22,
					GameScreen.screenWidth * 10 / 73,
					GameScreen.screenWidth * 10 / 73,
					GameScreen.screenWidth * 10 / 352,
					10,
					25,
					40,
					0 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight * 3 / 4,
					GameScreen.screenWidth * 10 / 63,
					GameScreen.screenWidth * 10 / 58,
					GameScreen.screenWidth * 10 / 352,
					-10,
					15,
					40,
					2 },
			{
					3,
					1,
					0,
					GameScreen.screenHeight * 3 / 4 + GameScreen.screenHeight / 22,
					GameScreen.screenWidth * 10 / 73,
					GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth / 44,
					-30,
					-10,
					40,
					0 },
			{
					3,
					2,
					0,
					GameScreen.screenHeight / 4 - GameScreen.screenHeight * 10 / 314,
					GameScreen.screenWidth / 5, GameScreen.screenWidth * 10 / 58,
					GameScreen.screenWidth / 44, 15, 25, 30, 0 },
			{
					3,
					2,
					0,
					GameScreen.screenHeight / 4 + GameScreen.screenHeight * 10 / 314,
					GameScreen.screenWidth / 7, GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth / 44, -5, 5, 30, 1 },
			{
					3,
					2,
					0,
					GameScreen.screenHeight / 4 + GameScreen.screenHeight / 11,
					GameScreen.screenWidth * 10 / 117,
					GameScreen.screenWidth * 10 / 176, GameScreen.screenWidth / 44,
					-25, -15, 30, 0 },
			{
					3,
					2,
					0,
					GameScreen.screenHeight * 3 / 4 - GameScreen.screenHeight * 10 / 169,
					GameScreen.screenWidth * 10 / 176,
					GameScreen.screenWidth * 10 / 176,
					GameScreen.screenWidth * 10 / 586, 15, 20, 40, 0 },
			{
					3,
					2,
					0,
					GameScreen.screenHeight * 3 / 4 - GameScreen.screenHeight / 55,
					GameScreen.screenWidth / 7, GameScreen.screenWidth * 10 / 88,
					GameScreen.screenWidth * 10 / 586, 0, 10, 40, 2 },
			{
					3,
					2,
					0,
					GameScreen.screenHeight * 3 / 4 + GameScreen.screenHeight / 44,
					GameScreen.screenWidth * 10 / 117,
					GameScreen.screenWidth * 10 / 58,
					GameScreen.screenWidth * 10 / 586, -10, -5, 40, 0 } };

	public static BackgroundElement[] primaryElements() {
		return buildElements(primaryLayout);
	}

	public static BackgroundElement[] secondaryElements() {
		return buildElements(secondaryLayout);
	}

	/**
	 * Builds one element per row: the arc centre is pushed beyond the base midpoint by column 5,
	 * and the radius is column 4 plus column 5. The swing therefore reaches about column 4 pixels
	 * past the base. The apex starts at column 8 and first moves toward lower angles.
	 */
	private static BackgroundElement[] buildElements(int[][] layout) {
		BackgroundElement[] elements = new BackgroundElement[layout.length];

		for (int i = 0; i < elements.length; i++) {
			switch (layout[i][0]) {
			// Top edge example: with base y 0, reach 40 and offset 100, the centre is at y -100
			// and the radius is 140, so at 270 degrees the apex lands at y 40. The base runs
			// horizontally, column 6 either side of x.
			case 1:
				elements[i] = new BackgroundElement(layout[i][0],
						layout[i][1], layout[i][2], layout[i][3]
								- layout[i][5], layout[i][4]
								+ layout[i][5], layout[i][7],
						layout[i][8], layout[i][9]);
				elements[i].setTriangle(layout[i][2] - layout[i][6],
						layout[i][3], layout[i][2] + layout[i][6],
						layout[i][3]);
				break;
			case 2:
				elements[i] = new BackgroundElement(layout[i][0],
						layout[i][1], layout[i][2], layout[i][3]
								+ layout[i][5], layout[i][4]
								+ layout[i][5], layout[i][7],
						layout[i][8], layout[i][9]);
				elements[i].setTriangle(layout[i][2] - layout[i][6],
						layout[i][3], layout[i][2] + layout[i][6],
						layout[i][3]);
				break;
			// Left and right edges shift the centre along x instead, and the base runs vertically,
			// column 6 above and below y.
			case 3:
				elements[i] = new BackgroundElement(layout[i][0],
						layout[i][1], layout[i][2]
								- layout[i][5], layout[i][3],
						layout[i][4] + layout[i][5],
						layout[i][7], layout[i][8], layout[i][9]);
				elements[i].setTriangle(layout[i][2],
						layout[i][3] - layout[i][6], layout[i][2],
						layout[i][3] + layout[i][6]);
				break;
			case 4:
				elements[i] = new BackgroundElement(layout[i][0],
						layout[i][1], layout[i][2]
								+ layout[i][5], layout[i][3],
						layout[i][4] + layout[i][5],
						layout[i][7], layout[i][8], layout[i][9]);
				elements[i].setTriangle(layout[i][2],
						layout[i][3] - layout[i][6], layout[i][2],
						layout[i][3] + layout[i][6]);
			}

			// Type 0 means no decoration. Types 1 and 2 pick a sprite frame, and any other value
			// makes setDecoration throw.
			if (layout[i][10] != 0) {
				elements[i].setDecoration(layout[i][10]);
			}
		}

		return elements;
	}
}
