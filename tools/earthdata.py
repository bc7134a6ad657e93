#!/usr/bin/env python3
"""Makes the four Earth layers that com.garvitia.sim.EarthData reads, from data in Debian's packages.

    tools/earthdata.py

It needs Debian's ferret-datasets (ETOPO5 relief), gmt and gmt-gshhg-low (GSHHG shorelines),
python3-numpy and python3-scipy, and writes into src/main/resources/garvitia/earth/:

  elevation.i16.gz  metres, big-endian int16
  lakes.u8.gz       1 on a lake (GSHHG level 2), else 0
  plates.u8.gz      plate ids, 255 for none
  steps.f32.gz      seven big-endian floats per plate-boundary step

Each grid is 2048 x 1024 cells, row-major. Columns start at 180 degrees west; rows are spaced by
the sine of latitude, from the north pole at row 0, as EarthData and the simulation lay them out.
No package served here ships plate outlines or boundary steps, so no plates or steps are written.
"""
import gzip
import os
import subprocess
import sys
import tempfile

import numpy as np
from scipy.io import netcdf_file

W, H = 2048, 1024
ETOPO5 = '/usr/share/ferret-vis/data/etopo5.cdf'
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'garvitia', 'earth')


def resample(grid, lats):
    """Means of a grid whose columns start at 180 W and whose rows lie at `lats` (north first) over
    the target cells."""
    edges = np.degrees(np.arcsin(1 - 2 * np.arange(H + 1) / H))
    cols = np.round(np.arange(W + 1) * grid.shape[1] / W).astype(int)
    out = np.empty((H, W))
    for r in range(H):
        rows = np.nonzero((lats <= edges[r]) & (lats >= edges[r + 1]))[0]
        if rows.size == 0:
            rows = [np.argmin(np.abs(lats - np.degrees(np.arcsin(1 - (2 * r + 1) / H))))]
        mean = grid[rows].mean(axis=0)
        out[r] = np.add.reduceat(mean, cols[:-1]) / np.diff(cols)
    return out


def elevation():
    """ETOPO5: 5-minute points from 0 E and from the south pole, rolled to start at 180 W, north first."""
    with netcdf_file(ETOPO5, 'r', mmap=False) as f:
        rose = np.array(f.variables['ROSE'][:], dtype=np.float64)
        lats = np.array(f.variables['ETOPO05_Y'][:])
    if np.any(np.abs(rose) > 20000):
        sys.exit('ETOPO5 holds missing values')
    rose = np.roll(rose[::-1], rose.shape[1] // 2, axis=1)
    return resample(rose, lats[::-1])


def lakes():
    """GSHHG's lakes, rasterised by GMT on a 5-minute grid of cells, then taken where they cover half a cell."""
    with tempfile.TemporaryDirectory() as tmp:
        grid = os.path.join(tmp, 'lakes.nc')
        # Run in the temporary folder, where GMT also leaves its gmt.history.
        subprocess.run(['gmt', 'grdlandmask', '-R-180/180/-90/90', '-I5m', '-r', '-Dl', '-N0/0/1/0/0', '-G' + grid], check=True, cwd=tmp)
        raw = subprocess.run(['gmt', 'grd2xyz', grid, '-ZTLc'], check=True, capture_output=True, cwd=tmp).stdout
    mask = np.frombuffer(raw, dtype=np.int8).reshape(2160, 4320).astype(np.float64)
    return resample(mask, 90 - (np.arange(2160) + 0.5) / 12) >= 0.5


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f, gzip.GzipFile(filename='', mode='wb', fileobj=f, mtime=0) as z:
        z.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    e = elevation()
    write('elevation.i16.gz', np.round(e).astype('>i2').tobytes())
    lake = lakes()
    write('lakes.u8.gz', lake.astype(np.uint8).tobytes())
    write('plates.u8.gz', np.full(W * H, 255, dtype=np.uint8).tobytes())
    write('steps.f32.gz', b'')
    print('elevation %.0f to %.0f m, %.1f%% land; lakes on %d cells' % (e.min(), e.max(), 100 * np.mean(e >= 0), lake.sum()))
    print('No package served here ships plate outlines or plate-boundary steps: plates.u8.gz marks every cell')
    print('with no plate (255) and steps.f32.gz holds no step.')


if __name__ == '__main__':
    main()
