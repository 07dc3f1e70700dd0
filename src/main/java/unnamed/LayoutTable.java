package unnamed;

/**
 * Lane layouts of the track and the matrix that turns the car along its heading
 */
public final class LayoutTable{
	/** Two lane offsets from the road's middle per layout: the outer lane, then the inner one */
	public static final float[] laneOffsets={2.0f,0.7f,2.2f,0.8f,1.8f,0.6f};
	/** Rotation about the vertical axis, row-major; the car sets its sine and cosine entries */
	public static final float[] rotationMatrix={
		1,0,0,0,
		0,1,0,0,
		0,0,1,0,
		0,0,0,1
	};
}
