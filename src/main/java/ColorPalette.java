/**
 * Holds one shared, fixed-length table of ten 24-bit color values.
 */
public final class ColorPalette
{
  /**
   * Valid indexes run from 0 to 9.
   */
  public static final int[] colors =
  {
    0xB93B3D, 0xA2373E, 0x8E3441, 0x7E3234,
    0x753044, 0x6B2E46, 0x612C48, 0x552B49,
    0x46284B, 0x362045
  };
}
