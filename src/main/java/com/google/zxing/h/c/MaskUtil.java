package com.google.zxing.h.c;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class MaskUtil
{
    private static final int N1 = 3;
    private static final int N2 = 3;
    private static final int N3 = 40;
    private static final int N4 = 10;

    private MaskUtil()
    {
    }

    /**
     * Total of the row-wise and the column-wise run penalties from countRuns and rules 2, 3 and 4.
     */
    static int calculateMaskPenalty(ByteMatrix matrix)
    {
        return countRuns(matrix, true) + countRuns(matrix, false) + calculatePenaltyRule2(matrix)
                + calculatePenaltyRule3(matrix) + calculatePenaltyRule4(matrix);
    }

    // Penalises every 2x2 block of modules that share one colour.
    static int calculatePenaltyRule2(ByteMatrix matrix)
    {
        int i = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        // Both loops stop one short of the edge because each block also reads the next row and
        // column, so a matrix narrower or shorter than 2 scores 0.
        for (int m = 0; m < height - 1; m++)
        {
            for (int n = 0; n < width - 1; n++)
            {
                byte b = array[m][n];
                if ((b == array[m][(n + 1)]) && (b == array[(m + 1)][n]) && (b == array[(m + 1)][(n + 1)]))
                    i++;
            }
        }
        // Each uniform 2x2 block scores 3, and overlapping blocks count separately: a uniform 3x3
        // area holds 4 blocks and scores 12.
        return N2 * i;
    }

    // Penalises the 1:1:3:1:1 pattern in rows and columns when no dark module lies
    // in the four cells before or after it.
    static int calculatePenaltyRule3(ByteMatrix matrix)
    {
        int i = 0;
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        for (int m = 0; m < height; m++)
        {
            for (int n = 0; n < width; n++)
            {
                byte[] row = array[m];
                // n + 6 < width keeps the seven cells in bounds, but the light-side ranges may run
                // past either edge; isWhiteRange skips those indices, so cells beyond the border
                // count as light.
                if ((n + 6 < width) && (row[n] == 1) && (row[(n + 1)] == 0) && (row[(n + 2)] == 1)
                        && (row[(n + 3)] == 1) && (row[(n + 4)] == 1) && (row[(n + 5)] == 0)
                        && (row[(n + 6)] == 1)
                        && (isWhiteRange(row, n - 4, n) || isWhiteRange(row, n + 7, n + 11)))
                    i++;
                if ((m + 6 < height) && (array[m][n] == 1) && (array[(m + 1)][n] == 0) && (array[(m + 2)][n] == 1)
                        && (array[(m + 3)][n] == 1) && (array[(m + 4)][n] == 1) && (array[(m + 5)][n] == 0)
                        && (array[(m + 6)][n] == 1)
                        && (isWhiteColumnRange(array, n, m - 4, m) || isWhiteColumnRange(array, n, m + 7, m + 11)))
                    i++;
            }
        }
        // Each match scores 40, counted once per direction it is found in.
        return N3 * i;
    }

    // Penalises the deviation of the dark module share from one half, in steps of 5%.
    static int calculatePenaltyRule4(ByteMatrix matrix)
    {
        byte[][] array = matrix.getArray();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int m = 0;
        for (int i = 0; i < height; i++)
        {
            byte[] row = array[i];
            for (int i2 = 0; i2 < width; i2++)
            {
                if (row[i2] == 1)
                    m++;
            }
        }
        int n = matrix.getHeight() * matrix.getWidth();
        // Integer division rounds down, so each full 5% of deviation adds 10. For 21x21 = 441
        // modules with 250 dark: |500 - 441| = 59, 590 / 441 = 1, score 10. With 200 dark: 410 /
        // 441 = 0, score 0. An empty matrix makes n zero and throws ArithmeticException.
        return Math.abs(m * 2 - n) * 10 / n * N4;
    }

    /**
     * & binds looser than + here, so cases 0, 4, 6 and 7 take the low bit of the whole sum. The
     * module is masked when the result is 0. Patterns outside 0 to 7 throw.
     */
    static boolean getMaskBit(int maskPattern, int x, int y)
    {
        int i;
        switch (maskPattern)
        {
        case 0:
            i = y + x & 0x1;
            break;
        case 1:
            i = y & 0x1;
            break;
        case 2:
            i = x % 3;
            break;
        case 3:
            i = (y + x) % 3;
            break;
        case 4:
            i = (y >>> 1) + x / 3 & 0x1;
            break;
        case 5:
        {
            int j = y * x;
            i = j % 3 + (j & 0x1);
            break;
        }
        case 6:
        {
            int j = y * x;
            i = j % 3 + (j & 0x1) & 0x1;
            break;
        }
        case 7:
            i = y * x % 3 + (y + x & 0x1) & 0x1;
            break;
        default:
            throw new IllegalArgumentException("Invalid mask pattern: " + maskPattern);
        }
        return i == 0;
    }

    /**
     * Checks column col from row "from" up to, but not including, row "to". Rows outside
     * the array are skipped, so a range lying wholly off the matrix counts as light.
     */
    private static boolean isWhiteColumnRange(byte[][] array, int col, int from, int to)
    {
        boolean white = true;
        for (; from < to; from++)
        {
            if ((from >= 0) && (from < array.length) && (array[from][col] == 1))
            {
                white = false;
                break;
            }
        }
        return white;
    }

    private static boolean isWhiteRange(byte[] row, int from, int to)
    {
        boolean white = true;
        for (; from < to; from++)
        {
            if ((from >= 0) && (from < row.length) && (row[from] == 1))
            {
                white = false;
                break;
            }
        }
        return white;
    }

    // Penalises runs of five or more same-coloured modules, row-wise or column-wise.
    private static int countRuns(ByteMatrix matrix, boolean horizontal)
    {
        // true scans row by row, false column by column; j is the number of lines and k the number
        // of cells in each line.
        int j = horizontal ? matrix.getHeight() : matrix.getWidth();
        int k = horizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] array = matrix.getArray();
        int i = 0;
        for (int i1 = 0; i1 < j; i1++)
        {
            // m is the colour of the current run; -1 makes the first cell start a run of length 1
            // unless that cell also holds -1.
            byte m = -1;
            int n = 0;
            for (int i2 = 0; i2 < k; i2++)
            {
                byte cell;
                if (horizontal)
                    cell = array[i1][i2];
                else
                    cell = array[i2][i1];
                if (cell == m)
                {
                    n++;
                }
                else
                {
                    // A run of 5 scores 3 and each extra module adds 1, so a run of 7 scores 5.
                    if (n >= 5)
                        i += n - 5 + N1;
                    n = 1;
                    m = cell;
                }
            }
            // Scores the run that reaches the end of the line, which the else branch never sees.
            if (n >= 5)
                i += n - 5 + N1;
        }
        return i;
    }
}
