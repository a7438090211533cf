package pt.norvatra.companyplus.helpers;

/**
 * Fornecedor de ficheiros da aplicação.
 */
public final class FileProvider extends androidx.core.content.FileProvider {

}
