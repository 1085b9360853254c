/**
 * 3x3 transformation Matrix.
 */
public final class Matrix3x3 {
     
   /**
    * Row-vector convention: points multiply on the left, so translation lives in row 2.
    */
   private double[][] elements = new double[3][3];

   Matrix3x3() {
   }

   /**
    * Creates new identity matrix.
    * @return the identity matrix.
    */
   private static Matrix3x3 identity() {
      double[][] newIdentity =
         new double[][] {
            { 1.0, 0.0, 0.0 },
            { 0.0, 1.0, 0.0 },
            { 0.0, 0.0, 1.0 }
         };

      // Each call returns its own array, so callers may change elements safely without affecting
      // other matrices.
      Matrix3x3 A = new Matrix3x3();
      A.elements = newIdentity;
      return A;
   }

   /**
    * Creates new translation Matrix.
    * @param tx Horizontal tranformation.
    * @param ty Vertical transformation.
    * @return the transformation matrix.
    */
   public static Matrix3x3 translation(double tx, double ty) {
      Matrix3x3 T = identity();
      T.elements[2][0] = tx;
      T.elements[2][1] = ty;
      return T;
   }

   /**
    * Skew a matrix by x/y ratio.
    * @param ratioX Horizontal ratio.
    * @param ratioY Vertical ratio.
    * @return the transformation matrix.
    */
   public static Matrix3x3 skew(double ratioX, double ratioY) {
      Matrix3x3 T = identity();
      T.elements[1][0] = ratioX;
      T.elements[0][1] = ratioY;
      return T;
   }

   /**
    * Scale the matrix.
    * @param scaleX x scale factor.
    * @param scaleY y scale factor.
    * @return new matrix.
    */
   public static Matrix3x3 scaling(double scaleX, double scaleY) {
      Matrix3x3 T = identity();
      T.elements[0][0] = scaleX;
      T.elements[1][1] = scaleY;
      return T;
   }

   /**
    * Create a new perspective matrix.
    * @param b0 left top corner.
    * @param b1 top right corner.
    * @param b2 bottom right corner.
    * @return the perspective matrix.
    */
   public static Matrix3x3 unitMappingX(double b0, double b1,
                                        double b2) {
      Matrix3x3 T = identity();
      
      if (b0 <= 1e-6)
         System.out.println("b0: " + b0);
      
      // Maps the unit square to a quadrilateral with perspective along x; b0 must not be zero. A
      // small b0 is only logged, and the division still happens.
      T.elements[0][0] = b1 / b0;
      T.elements[1][1] = b2 / b0;
      T.elements[0][2] = (b1 - b0) / (b2 * b0);
      return T;
   }

   /**
    * Create a new perspective matrix.
    * @param b0 left top corner.
    * @param b1 top right corner.
    * @param b2 bottom right corner.
    * @return the perspective matrix.
    */
   public static Matrix3x3 unitMappingY(double b0, double b1,
                                        double b2) {
      Matrix3x3 T = identity();

      if (b0 <= 1e-6)
         System.out.println("b0: " + b0);
      
      T.elements[1][1] = b1 / b0;
      T.elements[0][0] = b2 / b0;
      // Mirror of unitMappingX with the x and y roles swapped.
      T.elements[1][2] = (b1 - b0) / (b2 * b0);
      return T;
   }

   /**
    * Transform a vector by a matrix.
    * @param v the vector.
    * @param A the matrix.
    */
   public static Vector2 transformPoint(Vector2 v, Matrix3x3 A) {
      Vector2 w = new Vector2();

      w.x = v.x * A.elements[0][0] + v.y * A.elements[1][0] + A.elements[2][0];
      w.y = v.x * A.elements[0][1] + v.y * A.elements[1][1] + A.elements[2][1];
      // hom is the homogeneous weight; x and y are divided by it.
      double hom = v.x * A.elements[0][2] + v.y * A.elements[1][2] + A.elements[2][2];
      
      if (Math.abs(hom) <= 1e-6)
         System.out.println("w: "+hom);
      
      // When the weight is near zero the division is skipped and the point is returned without
      // normalising.
      if (Math.abs(hom) > 1e-6) {         
         w.scale(1.0 / hom);
      }
      return w;
   }

   /**
    * Multiplies two matrixes.
    * @param a the first matrix.
    * @param b the second matrix.
    * @return The product of the matrix.
    */
   public static Matrix3x3 multiply(Matrix3x3 a, Matrix3x3 b) {
      Matrix3x3 c = new Matrix3x3();

      for (int y = 0; y < 3; y++) {
         for (int x = 0; x < 3; x++) {
            double sum = 0.0;

            // Standard product with rows of a and columns of b; with row vectors, applying a first
            // and then b equals multiply(a, b).
            for (int i = 0; i < 3; i++)
               sum += a.elements[y][i] * b.elements[i][x];

            c.elements[y][x] = sum;
         }
      }

      return c;
   }

   /**
    * Creates a new Matrix that shares the elements of A.
    * @param A The matrix to copy.
    * @return The copy of the matrix.
    */
   public static Matrix3x3 copy(Matrix3x3 A) {
      Matrix3x3 C = new Matrix3x3();
      // The array is shared, not copied: writes through either matrix show in both.
      C.elements = A.elements;
      return C;
   }

   /**
    * Return an inverse matrix of given matrix.
    * @param A the matrix to be inverted.
    * @return the inverted matrix.
    */
   public static Matrix3x3 inverse(Matrix3x3 A) {
      double det = A.elements[0][0] * (A.elements[1][1] * A.elements[2][2]
                                       -A.elements[2][1] * A.elements[1][2]) -
                   A.elements[0][1] * (A.elements[1][0] * A.elements[2][2] -
                                       A.elements[2][0] * A.elements[1][2]) +
                   A.elements[0][2] * (A.elements[1][0] * A.elements[2][1] -
                                       A.elements[2][0] * A.elements[1][1]);

      // A near-singular matrix is logged and replaced with identity instead of throwing.
      if (Math.abs(det) < 1e-6) {
         System.out.println("det: " + det);
         System.out.println(A.elements[0][0] + " " + A.elements[0][1] + " " +
                            A.elements[0][2]);
         System.out.println(A.elements[1][0] + " " + A.elements[1][1] + " " +
                            A.elements[1][2]);
         System.out.println(A.elements[2][0] + " " + A.elements[2][1] + " " +
                            A.elements[2][2]);
         System.out.println("");
         return identity();
      }

      Matrix3x3 inverse = new Matrix3x3();
      // Each element is a cofactor of the transposed matrix divided by the determinant.
      inverse.elements[0][0] = (A.elements[1][1] * A.elements[2][2] -
                                A.elements[1][2] * A.elements[2][1]) / det;
      inverse.elements[0][1] = -(A.elements[0][1] * A.elements[2][2] -
                                 A.elements[2][1] * A.elements[0][2]) / det;
      inverse.elements[0][2] = (A.elements[0][1] * A.elements[1][2] -
                                A.elements[1][1] * A.elements[0][2]) / det;
      inverse.elements[1][0] = -(A.elements[1][0] * A.elements[2][2] -
                                 A.elements[1][2] * A.elements[2][0]) / det;
      inverse.elements[1][1] = (A.elements[0][0] * A.elements[2][2] -
                                A.elements[2][0] * A.elements[0][2]) / det;
      inverse.elements[1][2] = -(A.elements[0][0] * A.elements[1][2] -
                                 A.elements[1][0] * A.elements[0][2]) / det;
      inverse.elements[2][0] = (A.elements[1][0] * A.elements[2][1] -
                                A.elements[2][0] * A.elements[1][1]) / det;
      inverse.elements[2][1] = -(A.elements[0][0] * A.elements[2][1] -
                                 A.elements[2][0] * A.elements[0][1]) / det;
      inverse.elements[2][2] = (A.elements[0][0] * A.elements[1][1] -
                                A.elements[0][1] * A.elements[1][0]) / det;

      return inverse;
   }

} // Matrix3x3
