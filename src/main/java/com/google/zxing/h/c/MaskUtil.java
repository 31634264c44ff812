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
    static int calculateMaskPenalty(ByteMatrix paramByteMatrix)
    {
        return 0 + countRuns(paramByteMatrix, true) + countRuns(paramByteMatrix, false) + calculatePenaltyRule2(paramByteMatrix)
                + calculatePenaltyRule3(paramByteMatrix) + calculatePenaltyRule4(paramByteMatrix);
    }

    // Penalises every 2x2 block of modules that share one colour.
    static int calculatePenaltyRule2(ByteMatrix paramByteMatrix)
    {
        int i = 0;
        byte[][] arrayOfByte = paramByteMatrix.getArray();
        int j = paramByteMatrix.getWidth();
        int k = paramByteMatrix.getHeight();
        // Both loops stop one short of the edge because each block also reads the next row and
        // column, so a matrix narrower or shorter than 2 scores 0.
        for (int m = 0; m < k - 1; m++)
        {
            for (int n = 0; n < j - 1; n++)
            {
                byte b = arrayOfByte[m][n];
                if ((b == arrayOfByte[m][(n + 1)]) && (b == arrayOfByte[(m + 1)][n]) && (b == arrayOfByte[(m + 1)][(n + 1)]))
                    i++;
            }
        }
        // Each uniform 2x2 block scores 3, and overlapping blocks count separately: a uniform 3x3
        // area holds 4 blocks and scores 12.
        return 3 * i;
    }

    // Penalises the 1:1:3:1:1 pattern in rows and columns when no dark module lies
    // in the four cells before or after it.
    static int calculatePenaltyRule3(ByteMatrix paramByteMatrix)
    {
        int i = 0;
        byte[][] arrayOfByte = paramByteMatrix.getArray();
        int j = paramByteMatrix.getWidth();
        int k = paramByteMatrix.getHeight();
        for (int m = 0; m < k; m++)
        {
            for (int n = 0; n < j; n++)
            {
                byte[] arrayOfByte1 = arrayOfByte[m];
                // n + 6 < j keeps the seven cells in bounds, but the light-side ranges may run
                // past either edge; isWhiteRange skips those indices, so cells beyond the border
                // count as light.
                if ((n + 6 < j) && (arrayOfByte1[n] == 1) && (arrayOfByte1[(n + 1)] == 0) && (arrayOfByte1[(n + 2)] == 1)
                        && (arrayOfByte1[(n + 3)] == 1) && (arrayOfByte1[(n + 4)] == 1) && (arrayOfByte1[(n + 5)] == 0)
                        && (arrayOfByte1[(n + 6)] == 1)
                        && (isWhiteRange(arrayOfByte1, n - 4, n) || isWhiteRange(arrayOfByte1, n + 7, n + 11)))
                    i++;
                if ((m + 6 < k) && (arrayOfByte[m][n] == 1) && (arrayOfByte[(m + 1)][n] == 0) && (arrayOfByte[(m + 2)][n] == 1)
                        && (arrayOfByte[(m + 3)][n] == 1) && (arrayOfByte[(m + 4)][n] == 1) && (arrayOfByte[(m + 5)][n] == 0)
                        && (arrayOfByte[(m + 6)][n] == 1)
                        && (isWhiteColumnRange(arrayOfByte, n, m - 4, m) || isWhiteColumnRange(arrayOfByte, n, m + 7, m + 11)))
                    i++;
            }
        }
        // Each match scores 40, counted once per direction it is found in.
        return 40 * i;
    }

    // Penalises the deviation of the dark module share from one half, in steps of 5%.
    static int calculatePenaltyRule4(ByteMatrix paramByteMatrix)
    {
        byte[][] arrayOfByte = paramByteMatrix.getArray();
        int j = paramByteMatrix.getWidth();
        int k = paramByteMatrix.getHeight();
        int m = 0;
        for (int i = 0; i < k; i++)
        {
            byte[] arrayOfByte1 = arrayOfByte[i];
            for (int i2 = 0; i2 < j; i2++)
            {
                if (arrayOfByte1[i2] == 1)
                    m++;
            }
        }
        int n = paramByteMatrix.getHeight() * paramByteMatrix.getWidth();
        // Integer division rounds down, so each full 5% of deviation adds 10. For 21x21 = 441
        // modules with 250 dark: |500 - 441| = 59, 590 / 441 = 1, score 10. With 200 dark: 410 /
        // 441 = 0, score 0. An empty matrix makes n zero and throws ArithmeticException.
        return Math.abs(m * 2 - n) * 10 / n * 10;
    }

    /**
     * & binds looser than + here, so cases 0, 4, 6 and 7 take the low bit of the whole sum. The
     * module is masked when the result is 0. Patterns outside 0 to 7 throw.
     */
    static boolean getMaskBit(int paramInt1, int paramInt2, int paramInt3)
    {
        int i;
        switch (paramInt1)
        {
        case 0:
            i = paramInt3 + paramInt2 & 0x1;
            break;
        case 1:
            i = paramInt3 & 0x1;
            break;
        case 2:
            i = paramInt2 % 3;
            break;
        case 3:
            i = (paramInt3 + paramInt2) % 3;
            break;
        case 4:
            i = (paramInt3 >>> 1) + paramInt2 / 3 & 0x1;
            break;
        case 5:
        {
            int j = paramInt3 * paramInt2;
            i = j % 3 + (j & 0x1);
            break;
        }
        case 6:
        {
            int j = paramInt3 * paramInt2;
            i = j % 3 + (j & 0x1) & 0x1;
            break;
        }
        case 7:
            i = paramInt3 * paramInt2 % 3 + (paramInt3 + paramInt2 & 0x1) & 0x1;
            break;
        default:
            throw new IllegalArgumentException("Invalid mask pattern: " + paramInt1);
        }
        return i == 0;
    }

    /**
     * Checks rows from paramInt2 up to, but not including, paramInt3 in one column. Rows outside
     * the array are skipped, so a range lying wholly off the matrix counts as light.
     */
    private static boolean isWhiteColumnRange(byte[][] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3)
    {
        boolean bool = true;
        for (; paramInt2 < paramInt3; paramInt2++)
        {
            if ((paramInt2 >= 0) && (paramInt2 < paramArrayOfByte.length) && (paramArrayOfByte[paramInt2][paramInt1] == 1))
            {
                bool = false;
                break;
            }
        }
        return bool;
    }

    private static boolean isWhiteRange(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    {
        boolean bool = true;
        for (; paramInt1 < paramInt2; paramInt1++)
        {
            if ((paramInt1 >= 0) && (paramInt1 < paramArrayOfByte.length) && (paramArrayOfByte[paramInt1] == 1))
            {
                bool = false;
                break;
            }
        }
        return bool;
    }

    // Penalises runs of five or more same-coloured modules, row-wise or column-wise.
    private static int countRuns(ByteMatrix paramByteMatrix, boolean paramBoolean)
    {
        // true scans row by row, false column by column; j is the number of lines and k the number
        // of cells in each line.
        int j = paramBoolean ? paramByteMatrix.getHeight() : paramByteMatrix.getWidth();
        int k = paramBoolean ? paramByteMatrix.getWidth() : paramByteMatrix.getHeight();
        byte[][] arrayOfByte = paramByteMatrix.getArray();
        int i = 0;
        for (int i1 = 0; i1 < j; i1++)
        {
            // m is the colour of the current run; -1 makes the first cell start a run of length 1
            // unless that cell also holds -1.
            byte m = -1;
            int n = 0;
            for (int i2 = 0; i2 < k; i2++)
            {
                byte i4;
                if (paramBoolean)
                    i4 = arrayOfByte[i1][i2];
                else
                    i4 = arrayOfByte[i2][i1];
                if (i4 == m)
                {
                    n++;
                }
                else
                {
                    // A run of 5 scores 3 and each extra module adds 1, so a run of 7 scores 5.
                    if (n >= 5)
                        i += n - 5 + 3;
                    n = 1;
                    m = i4;
                }
            }
            // Scores the run that reaches the end of the line, which the else branch never sees.
            if (n >= 5)
                i += n - 5 + 3;
        }
        return i;
    }
}
