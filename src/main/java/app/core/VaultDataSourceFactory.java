package app.core;

import android.content.Context;

import androidx.media3.datasource.DataSource;

/** Media3 factory of the data sources that decrypt one vault item. */
public final class VaultDataSourceFactory implements DataSource.Factory {
    public final Context context;
    public final String vaultId;

    public VaultDataSourceFactory(Context context, String vaultId) {
        this.context = context;
        this.vaultId = vaultId;
    }

    @Override
    public DataSource createDataSource() {
        return new EncryptedVaultDataSource(context, vaultId);
    }
}
